package calrira.security;

/**
 * A Principal is a concept from subject/access modeling that
 * represents the entity that is doing a particular operation.
 * For instance, in the real-world equivalent, a Principal might be
 * one's self, their college, or perhaps even their country.  In a
 * computer system, a Principal might represent a User or a
 * Group.<p>
 *
 */
public interface Principal extends Node {}
