/*
 * Lists the classpath locations of the chapter model and image resources by index; Chapter1Scene
 * takes index 0 as its model path.
 */
package unnamed;

public final class ResourcePaths {
    public static final String[] resourcePaths = {
		"/ch01_obj.m3g",
		"/ch01_txt01.png",
		"/ch01_txt.png",
		"/ch02_obj.m3g",
		"/ch01_txt02.png",
		"/ch_02_bg.png",
		"/ch_02_gr.png",
		"/ch_02_ob.png",
		"/ch03_obj.m3g",
		"/ch03_txt02.png",
		"/ch04_obj.m3g",
		"/ch04_bg.png",
		"/ch04_txt02.png",
		"/ch05_obj.m3g",
		"/ch05_tex1.png",
		"/ch_05_tex2.png",
		"/ch_05_wt.png",
		""
	};
}
