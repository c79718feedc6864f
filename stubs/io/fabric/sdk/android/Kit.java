// Stand-in for Fabric's kit type (io.fabric.sdk.android:fabric), which no registry serves here.
package io.fabric.sdk.android;

/**
 * Lacks Fabric's abstract kit methods.
 */
public abstract class Kit {
}
