/*
 * Pairs one Frame with an array of MethodProfile results.
 */
package macromedia.tools.profiler;

public class FrameProfile {
	public Frame frame;
	public MethodProfile []scriptProfiles;
}
