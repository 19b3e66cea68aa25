// Stand-in for CameraX's PreviewView.ScaleType.
package M;

public enum i_2 { FILL_CENTER }
