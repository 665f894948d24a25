/*
 * Contract for objects whose static resources can be released on demand.
 */
package pl.lorriren;

public interface StaticResourceReleaser {
	public void ReleaseResources();
}
