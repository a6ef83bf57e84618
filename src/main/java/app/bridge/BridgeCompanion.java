package app.bridge;

/**
 * NativeBridge's companion object; it has no members.
 */
public final class BridgeCompanion {
}
