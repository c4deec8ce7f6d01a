package calrira.security;

/**
 * Content is a generic placeholder for either a ContentCollection
 * or a Resource.  It is simply a marker interface that allows
 * code to work specifically on these objects.
 */
public interface Content extends Node {
}
