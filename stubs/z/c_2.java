// Stand-in for CameraX's Config.Option: a configuration key.
package z;

public final class c_2 {}
