package calrira.security;

/**
 * A Resource is a Content object that defines some specific right that might
 * need to be granted to a Principal generated at runtime.
 */
public interface Resource extends Content {
}
