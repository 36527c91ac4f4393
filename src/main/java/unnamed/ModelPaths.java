package unnamed;

/**
 * Resource paths of the 3D models, indexed by model id.
 */
public final class ModelPaths
{

    /**
     * Index is the model id used by the scenes, e.g. 0, 4 and 5.
     */
    public static final String modelPaths[] = {
        "/c05_obj.m3g", "/c00_obj.m3g", "/cs01_obj.m3g", "/cs02_obj.m3g", "/cs03_obj.m3g", "/c04_obj.m3g", "/b00_book.m3g", "/b00_turnpagebook.m3g", ""
    };

    /**
     * Indexed 0 to 4 by Level0Scene to Level4Scene; the last, empty entry is not used by them.
     */
    public static final String[] stagePaths = new String[]{"/a00_obj.m3g", "/a01_obj.m3g", "/a02_obj.m3g", "/a03_obj.m3g", "/a04_obj.m3g", ""};

}
