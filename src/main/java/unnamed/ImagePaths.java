package unnamed;

/**
 * Resource paths of all images, indexed by image id.
 */
public final class ImagePaths
{

    /**
     * The index is the image id used with Engine.images, e.g. 43 to 45 are the key overlays
     * and 53 is the arrows. Inserting a path moves every later id. The 91 entries match the loop
     * bound in ImageCache.load.
     */
    public static final String imagePaths[] = {
        "/bar0.png", "/bar1.png", "/bar2.png", "/bar3.png", "/bar4.png", "/bg0.png", "/bg1.png", "/bg2.png", "/bg3.png", "/bg4.png", 
        "/buried.png", "/cells0.png", "/cells1.png", "/cells2.png", "/cells3.png", "/cells4.png", "/complete.png", "/completeDE.png", 
        "/completeES.png", "/completeFR.png", "/completeIT.png", "/cursedanim.png", "/cursor.png", "/dirt.png", "/dirty.png", 
        "/font_level.png", "/go.png", "/goDE.png", "/goES.png", "/goFR.png", "/goIT.png", "/gold.png", "/hidden.png", "/hint.png", 
        "/iplay.png", "/item10m.png", "/item12m.png", "/item1m.png", "/item2m.png", "/item3m.png", "/item4m.png", "/item5m.png", "/iwin.png", 
        "/key_neg.png", "/key_pos.png", "/key_sys.png", "/less.png", "/level.png", "/levelDE.png", "/levelES.png", "/levelFR.png", "/levelIT.png", 
        "/lion_eye.png", "/lrarrows.png", "/mainfont.png", "/menuBg.png", "/more.png", "/nomoves.png", "/nomovesDE.png", "/nomovesES.png", 
        "/nomovesFR.png", "/nomovesIT.png", "/numbers.png", "/overlay.png", "/panel0.png", "/panel1.png", "/panel2.png", "/panel3.png", 
        "/panel4.png", "/pause.png", "/pauseDE.png", "/pauseES.png", "/pauseFR.png", "/pauseIT.png", "/ready.png", "/readyDE.png", "/readyES.png", 
        "/readyFR.png", "/readyIT.png", "/selector.png", "/silver.png", "/sparkle.png", "/storyFont.png", "/timesup.png", "/timesupDE.png", 
        "/timesupES.png", "/timesupFR.png", "/timesupIT.png", "/tst.png", "/tst2.png", "/udarrows.png", ""
    };

}
