/*
 * Turns key callbacks into polled button bitmasks and positions two soft-key overlays near the
 * bottom corners. keyPressed and keyReleased only OR bits into pressedBits and releasedBits.
 * latchKeys folds those into heldBits and justPressedBits, which isHeld, isJustPressed and
 * getNumberKey read. All input and soft-key state is static, so every instance shares it.
 * setSoftKey picks an image for an id and has layoutImage write offsets into shared scratch
 * fields. It then copies them, shifted to the screen edges, into the left or right set that
 * drawSoftKeys paints.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * GameCanvas with polling-based input via pressedBits/heldBits/
 * justPressedBits latches. Maps raw key events into virtual
 * bitmask buttons and manages the two soft-key overlays
 * drawn in the bottom corners.
 */
public abstract class GameKeyCanvas extends GameCanvas
{

    /**
     * Bits from keyPressed since the last latchKeys; cleared there.
     */
    public static int pressedBits = 0;
    /**
     * Buttons down as of the last latchKeys: a press sets a bit here and a release clears it.
     */
    public static int heldBits = 0;
    /**
     * Bits pressed in the interval before the last latchKeys, even if also released in it;
     * replaced on every latch.
     */
    public static int justPressedBits = 0;
    /**
     * Bits from keyReleased since the last latchKeys; cleared there.
     */
    public static int releasedBits = 0;

    /** Which image the left soft key shows. -1 = nothing. */
    private static int leftImageId = -1;
    /**
     * Same meaning as leftImageId, for the right soft key.
     */
    private static int rightImageId = -1;
    private static Image rightImage;
    private static Image leftImage;
    /**
     * Scratch image shared by setSoftKey and layoutImage; a side whose image is null but whose id
     * is not -1 draws that id as text.
     */
    private static Image currentImage;
    /**
     * Scratch offsets relative to a corner, filled by layoutImage or the id 133 case; setSoftKey
     * turns them into the left or right screen values below.
     */
    private static int drawX;
    private static int drawY;
    private static int imageWidth;
    private static int imageHeight;
    private static int clipX;
    private static int clipY;
    /**
     * Left overlay screen values: x offsets are used as they are, y offsets are shifted by
     * screenHeight - 2.
     */
    public static int leftDrawX;
    public static int leftDrawY;
    public static int leftClipX;
    public static int leftClipY;
    public static int leftClipWidth;
    public static int leftClipHeight;
    /**
     * Right overlay screen values: x offsets are shifted by screenWidth - 2, y offsets by
     * screenHeight + 1.
     */
    private static int rightDrawX;
    private static int rightDrawY;
    private static int rightClipX;
    private static int rightClipY;
    private static int rightClipWidth;
    private static int rightClipHeight;
    /**
     * When true, swaps which soft key bit each soft key code sets and which corner index names the
     * left overlay.
     */
    public static boolean reversed;

    /**
     * Computed once, because field initialisers run after super(false) returns and before
     * setFullScreenMode(true) in the constructor. When true, both key callbacks ignore every key.
     */
    public boolean landscape = getWidth() > getHeight();

    public GameKeyCanvas()
    {
        // false leaves key events enabled, so keyPressed and keyReleased still receive the
        // game-action keys.
        super(false);
        setFullScreenMode(true);
    }

    public static final void latchKeys()
    {
        // Order matters: justPressedBits takes the raw press bits before heldBits changes, and
        // releases are removed after presses are added. A key pressed and released within one
        // interval therefore shows as just pressed but ends not held. Example: pressedBits 16 and
        // releasedBits 16 give justPressedBits 16 and bit 16 clear in heldBits.
        justPressedBits = pressedBits;
        heldBits |= pressedBits;
        heldBits &= ~releasedBits;
        releasedBits = 0;
        pressedBits = 0;
    }

    /**
     * Returns the masked bits, not a boolean, so callers test for non-zero; with several bits in
     * the mask, any one of them counts.
     */
    public static final int isHeld(int mask)
    {
        return heldBits & mask;
    }

    public static final int isJustPressed(int mask)
    {
        return justPressedBits & mask;
    }

    @Override
    public void keyPressed(int keyCode)
    {
        if(landscape)
        {
            return;
        }
        // Several keys set two bits, the digit's own bit plus a shared low bit: 8 gives 32768|2, 2
        // gives 512|1, 4 gives 2048|4, 6 gives 8192|8 and 5 gives 4096|16. Codes -1 to -5 set
        // those same low bits 1, 2, 4, 8 and 16, each plus one high bit of its own, so a check on
        // a low bit matches either source.
        switch(keyCode)
        {
            case KEY_NUM9:
                pressedBits |= 65536;
                break;

            case KEY_NUM8:
                pressedBits |= 32770;
                break;

            case KEY_NUM7:
                pressedBits |= 16384;
                break;

            case KEY_NUM6:
                pressedBits |= 8200;
                break;

            case KEY_NUM5:
                pressedBits |= 4112;
                break;

            case KEY_NUM4:
                pressedBits |= 2052;
                break;

            case KEY_NUM3:
                pressedBits |= 1024;
                break;

            case KEY_NUM2:
                pressedBits |= 513;
                break;

            case KEY_NUM1:
                pressedBits |= 256;
                break;

            case KEY_NUM0:
                pressedBits |= 64;
                break;

            case KEY_POUND:
                pressedBits |= 128;
                break;

            case KEY_STAR:
                pressedBits |= 32;
                break;

            case -1:
                pressedBits |= 1048577;
                break;

            case -2:
                pressedBits |= 2097154;
                break;

            case -3:
                pressedBits |= 4194308;
                break;

            case -4:
                pressedBits |= 8388616;
                break;

            case -5:
                pressedBits |= 268435472;
                break;

            // Codes 6 and -6 set 131072 normally and 262144 when reversed; 7, -7 and -8 do the
            // opposite, so the two bits stay on opposite keys.
            case 6:
            case -6:
                if(reversed)
                {
                    pressedBits |= 262144;
                } else
                {
                    pressedBits |= 131072;
                }
                break;

            case 7:
            case -7:
                if(reversed)
                {
                    pressedBits |= 131072;
                } else
                {
                    pressedBits |= 262144;
                }
                break;

            case -8:
                if(reversed)
                {
                    pressedBits |= 131072;
                } else
                {
                    pressedBits |= 262144;
                }
                break;
        }
    }

    @Override
    public void keyReleased(int keyCode)
    {
        if(landscape)
        {
            return;
        }
        // Mirrors keyPressed bit for bit, so latchKeys clears exactly the bits a press set. If
        // reversed flips while a soft key is down, the release clears the other soft key bit and
        // the first one stays held.
        switch(keyCode)
        {
            case KEY_NUM9:
                releasedBits |= 65536;
                break;

            case KEY_NUM8:
                releasedBits |= 32770;
                break;

            case KEY_NUM7:
                releasedBits |= 16384;
                break;

            case KEY_NUM6:
                releasedBits |= 8200;
                break;

            case KEY_NUM5:
                releasedBits |= 4112;
                break;

            case KEY_NUM4:
                releasedBits |= 2052;
                break;

            case KEY_NUM3:
                releasedBits |= 1024;
                break;

            case KEY_NUM2:
                releasedBits |= 513;
                break;

            case KEY_NUM1:
                releasedBits |= 256;
                break;

            case KEY_NUM0:
                releasedBits |= 64;
                break;

            case KEY_POUND:
                releasedBits |= 128;
                break;

            case KEY_STAR:
                releasedBits |= 32;
                break;

            case -1:
                releasedBits |= 1048577;
                break;

            case -2:
                releasedBits |= 2097154;
                break;

            case -3:
                releasedBits |= 4194308;
                break;

            case -4:
                releasedBits |= 8388616;
                break;

            case -5:
                releasedBits |= 268435472;
                break;

            case 6:
            case -6:
                if(reversed)
                {
                    releasedBits |= 262144;
                } else
                {
                    releasedBits |= 131072;
                }
                break;

            case 7:
            case -7:
                if(reversed)
                {
                    releasedBits |= 131072;
                } else
                {
                    releasedBits |= 262144;
                }
                break;

            case -8:
                if(reversed)
                {
                    releasedBits |= 131072;
                } else
                {
                    releasedBits |= 262144;
                }
                break;
        }
    }

    /**
     * Clears both pending and latched state, so nothing counts as held or just pressed until new
     * events arrive and latchKeys runs again.
     */
    public static void resetKeys()
    {
        pressedBits = 0;
        heldBits = 0;
        justPressedBits = 0;
        releasedBits = 0;
    }

    /**
     * Tests digits 1 to 9 and then 0 in that order, returning the first one just pressed. Returns
     * -1 when none is, including for star and pound. If two digits were pressed in the same
     * interval, the lower one wins, and 0 loses to any other digit.
     */
    public static final int getNumberKey()
    {
        if(isJustPressed(256) != 0)
        {
            return 1;
        }
        if(isJustPressed(512) != 0)
        {
            return 2;
        }
        if(isJustPressed(1024) != 0)
        {
            return 3;
        }
        if(isJustPressed(2048) != 0)
        {
            return 4;
        }
        if(isJustPressed(4096) != 0)
        {
            return 5;
        }
        if(isJustPressed(8192) != 0)
        {
            return 6;
        }
        if(isJustPressed(16384) != 0)
        {
            return 7;
        }
        if(isJustPressed(32768) != 0)
        {
            return 8;
        }
        if(isJustPressed(65536) != 0)
        {
            return 9;
        }
        if(isJustPressed(64) != 0)
        {
            return 0;
        } else
        {
            return -1;
        }
    }

    /**
     * Corner 0 is the left soft key and 1 the right one unless reversed, which swaps them. Any
     * other corner only computes layout values. For -2 the stored id becomes -1, so that corner
     * draws nothing, but currentImage and the layout values are left as they were by the last call.
     */
    public static void setSoftKey(int id, int corner)
    {
        // Ids 0, 19 and 145 use image 43; 47, 18 and 3 use image 44; 4 uses image 45; each of
        // these runs layoutImage for the corner.
        switch(id)
        {
            case 0:
                currentImage = Engine.images[43];
                layoutImage(corner);
                break;

            case 47:
                currentImage = Engine.images[44];
                layoutImage(corner);
                break;

            case 133:
                currentImage = Engine.images[36];
                // Id 133 shows one fourteenth of image 36's width and uses fixed offsets that
                // ignore the corner: 2 px in from the left, one full image height above the base
                // point.
                imageWidth = currentImage.getWidth() / 14;
                imageHeight = currentImage.getHeight();
                clipX = 2;
                clipY = -currentImage.getHeight();
                drawX = 2;
                drawY = clipY;
                break;

            case 18:
                currentImage = Engine.images[44];
                layoutImage(corner);
                break;

            case 3:
                currentImage = Engine.images[44];
                layoutImage(corner);
                break;

            case 19:
                currentImage = Engine.images[43];
                layoutImage(corner);
                break;

            case 4:
                currentImage = Engine.images[45];
                layoutImage(corner);
                break;

            case 145:
                currentImage = Engine.images[43];
                layoutImage(corner);
                break;

            case -2:
                id = -1;
                break;

            // An unlisted id keeps its id with no image, so drawSoftKeys writes that id as text
            // instead.
            default:
                currentImage = null;
                break;
        }
        // A corner other than 0 or 1 matches neither branch, so the computed values are not
        // stored.
        if(!reversed && corner == 0 || reversed && corner == 1)
        {
            leftImageId = id;
            leftImage = currentImage;
            leftClipX = clipX;
            // Example: with screenHeight 320 and clipY -20, the clip top lands at y 298, so a clip
            // 20 px tall ends 2 px above the bottom edge.
            leftClipY = (Engine.screenHeight - 2) + clipY;
            leftDrawX = drawX;
            leftDrawY = (Engine.screenHeight - 2) + drawY;
            leftClipWidth = imageWidth;
            leftClipHeight = imageHeight;
        } else
        if(!reversed && corner == 1 || reversed && corner == 0)
        {
            rightImageId = id;
            rightImage = currentImage;
            // The right soft key sits 3 px lower than the left one would for the same offsets.
            rightClipX = (Engine.screenWidth + clipX) - 2;
            rightClipY = (Engine.screenHeight + clipY) + 1;
            rightDrawX = (Engine.screenWidth + drawX) - 2;
            rightDrawY = (Engine.screenHeight + drawY) + 1;
            rightClipWidth = imageWidth;
            rightClipHeight = imageHeight;
        }
    }

    /**
     * Sets clip and draw offsets for currentImage; currentImage must not be null. For corner 0 both
     * vertical offsets use the width rather than the height, e.g. a 20x10 image gives clipY -20
     * and drawY -10.
     */
    public static void layoutImage(int corner)
    {
        int width = currentImage.getWidth();
        int height = currentImage.getHeight();
        imageWidth = width;
        imageHeight = height;
        if(corner == 0)
        {
            clipX = 2;
            clipY = -width;
            drawX = 2;
            // This is (-width) >> 1, which rounds toward negative infinity: width 11 gives -6.
            drawY = -width >> 1;
        } else
        {
            // Other corners put the image's right and bottom edges at the base point for the clip,
            // but draw the image only half its height up. With the clip height equal to the image
            // height, only the top half shows. Example: a 20x10 image gives clipX -20, clipY -10,
            // drawX -20, drawY -5, so rows 0 to 4 are visible.
            clipX = -width;
            clipY = -height;
            drawX = -width;
            drawY = -height >> 1;
        }
    }

    public static void drawSoftKeys(Graphics g)
    {
        // Resets the clip to the whole screen first, so a clip left by earlier drawing cannot hide
        // the text fallback. When the method returns, the clip stays at the last overlay rectangle
        // it set.
        g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
        if(leftImageId != -1)
        {
            if(leftImage != null)
            {
                g.setClip(leftClipX, leftClipY, leftClipWidth, leftClipHeight);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the draw point is the image's
                // top-left corner; the clip set just before crops the image.
                g.drawImage(leftImage, leftDrawX, leftDrawY, 20);
            } else
            {
                // No image for a set id: the id itself is drawn by mainFont, 2 px from the left
                // edge and one line height up from the bottom plus 1 px.
                Engine.mainFont.drawText(g, 2, (Engine.screenHeight - Engine.mainFont.lineHeight) + 1, leftImageId);
            }
        }
        if(rightImageId != -1)
        {
            if(rightImage != null)
            {
                g.setClip(rightClipX, rightClipY, rightClipWidth, rightClipHeight);
                g.drawImage(rightImage, rightDrawX, rightDrawY, 20);
            } else
            {
                // Right-aligned by the id's text width so the text ends 2 px from the right edge.
                Engine.mainFont.drawText(g, (Engine.screenWidth - Engine.mainFont.textWidth(rightImageId)) - 2, (Engine.screenHeight - Engine.mainFont.lineHeight) + 1, rightImageId);
            }
        }
    }

    /**
     * Only the ids and images are reset; layout values stay until the next setSoftKey.
     */
    public static void clearSoftKeys()
    {
        leftImageId = -1;
        rightImageId = -1;
        leftImage = null;
        rightImage = null;
    }

    /**
     * Uses the same reversed swap as setSoftKey, so 0 and 1 keep their meaning when the corners
     * trade places.
     */
    public static int getSoftKey(int corner)
    {
        // A corner other than 0 or 1 returns -1, the same value an empty soft key has.
        if(!reversed && corner == 0 || reversed && corner == 1)
        {
            return leftImageId;
        }
        if(!reversed && corner == 1 || reversed && corner == 0)
        {
            return rightImageId;
        } else
        {
            return -1;
        }
    }

    /**
     * Returns 2 when platformRequest reports that the MIDlet must exit before the request can be
     * handled, and 1 when it returns false. Returns 0 on any exception, including
     * ConnectionNotFoundException when the platform cannot handle the URL.
     */
    public static int openUrl(String url)
    {
        try
        {
            if(!Engine.midlet.platformRequest(url))
            {
                return 1;
            }
            return 2;
        }
        catch(ConnectionNotFoundException ex)
        {
            return 0;
        }
        catch(Exception ex)
        {
            return 0;
        }
    }



}
