package y.layout.router;

/**
 * Node of a routing structure; it serves as a key by identity.
 */
class RouterNode {
}
