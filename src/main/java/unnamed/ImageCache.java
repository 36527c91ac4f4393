package unnamed;

import java.util.Vector;

/**
 * Singleton that remembers which image slots were loaded when
 * {@link #load()} first ran, so {@link #unload()} can hand them back
 * to the canvas.
 */
public final class ImageCache
{

    private static ImageCache instance;
    public Vector loadedImageIds;
    public boolean loaded = false;
    /**
     * The pause image of the language slot is read once, when the instance is built, and does not
     * follow later language changes.
     */
    public short preloadIds[] = {
        44, 43, 45, 79, 53, (short)LevelBoard.slotBaseB[LevelBoard.slotIndex], 55
    };

    private ImageCache()
    {
    }

    public static ImageCache getInstance()
    {
        if(instance == null)
        {
            return instance = new ImageCache();
        } else
        {
            return instance;
        }
    }

    /**
     * The list of loaded ids is made only on the first call after an unload; later calls only
     * release images again.
     */
    public final void load()
    {
        if(!loaded)
        {
            loadedImageIds = new Vector();
            if(Engine.images != null)
            {
                for(int i = 0; i < 91; i++)
                {
                    if(Engine.images[i] != null)
                    {
                        loadedImageIds.addElement(new Integer(i));
                    }
                }
            }
            loaded = true;
        }
        Engine.releaseUnusedImages(preloadIds);
    }

    /**
     * Reloads what was present at load time. Calling this before load throws, since the list is
     * still null.
     */
    public final void unload()
    {
        for(int i = 0; i < loadedImageIds.size(); i++)
        {
            Engine.ensureImage((Integer)loadedImageIds.elementAt(i));
        }

        loaded = false;
    }
}
