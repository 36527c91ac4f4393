package unnamed;

public final class ModelPaths2 {
   /**
    * Indexed 0 to 4 by Level0Scene to Level4Scene; the last, empty entry is not used by them.
    */
   public static final String[] paths = new String[]{"/a00_obj.m3g", "/a01_obj.m3g", "/a02_obj.m3g", "/a03_obj.m3g", "/a04_obj.m3g", ""};
}
