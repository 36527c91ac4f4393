/*
 * Shows the menu item under the cursor as a label near the bottom of the screen, between two
 * arrows that pulse toward it. update moves the cursor and runs the chosen item. Items come from
 * GameBase.sequence, where index 5 holds the item count. Each item uses consecutive entries from 7
 * plus listOffset: a label, then the two values passed to handleCommand.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Selector menu overlay for choosing items from the menu data list.
 * Paints selection arrows, handles left/right navigation and item
 * activation.
 */
public final class SelectorMenu implements GameScene
{

    public int cursorIndex = 0;
    public int blinkOffset = 0;
    public int blinkTimer = 0;

    public SelectorMenu()
    {
    }

    @Override
    public final void paint(Graphics g)
    {
        // The classic cutscene is drawn first, so the soft keys, label and arrows paint over it.
        if(CutscenePlayer.playClassic)
        {
            LevelBoard.cutscenePlayer.paint(g);
        }
        GameKeyCanvas.drawSoftKeys(g);
        // Each item takes 4 entries starting at index 7, offset by listOffset.
        int itemBase = 7 + (GameBase.listOffset + cursorIndex * 4) + 0;

        int labelWidth = Engine.mainFont.textWidth(GameBase.sequence[itemBase]);
        int lineHeight = Engine.mainFont.lineHeight;
        Engine.mainFont.drawText(g, (Engine.screenWidth - labelWidth) / 2, (Engine.screenHeight - 2 * lineHeight), GameBase.sequence[itemBase]);

        // The offset stays 0 for six paints, then is 1, 2 and 3 on the next three, then snaps back
        // to 0, so the arrows creep up to 3 px toward the label.
        if(blinkTimer > 5)
        {
            if(blinkOffset > 2)
            {
                blinkOffset = 0;
                blinkTimer = 0;
            } else
            {
                blinkOffset++;
            }
        }
        blinkTimer++;

        int arrowW = Engine.images[53].getWidth();
        // Centres half the arrow image's height within one text line.
        int textVOffset = (Engine.mainFont.lineHeight - Engine.images[53].getHeight() / 2) / 2;

        // Each 5 by 9 clip shows one 5 px column of image 53. The left arrow is drawn 5 px left of
        // its clip, exposing columns 5 to 9; the right arrow is drawn at its clip, exposing
        // columns 0 to 4. Both sit two arrow widths outside the label; the left one moves right
        // with blinkOffset and the right one moves left.
        g.setClip((((Engine.screenWidth - labelWidth) / 2 - 2 * arrowW) + blinkOffset), (Engine.screenHeight - 2 * lineHeight) + textVOffset, 5, 9);
        g.drawImage(Engine.images[53], (((Engine.screenWidth - labelWidth) / 2 - 2 * arrowW) - 5 + blinkOffset), (Engine.screenHeight - 2 * lineHeight) + textVOffset, 20);

        g.setClip(((Engine.screenWidth - (Engine.screenWidth - labelWidth) / 2) + 2 * arrowW) - blinkOffset, (Engine.screenHeight - 2 * lineHeight) + textVOffset, 5, 9);
        g.drawImage(Engine.images[53], ((Engine.screenWidth - (Engine.screenWidth - labelWidth) / 2) + 2 * arrowW) - blinkOffset, (Engine.screenHeight - 2 * lineHeight) + textVOffset, 20);
    }

    @Override
    public final void update()
    {
        Engine.soundPlayer.playLoop(0);
        // Held left or right repeats every 4 frames: cooldown is set to 3 and counts down once per
        // update.
        if(GameBase.cooldown > 0)
        {
            GameBase.cooldown--;
        }
        short itemCount = GameBase.sequence[5];
        // Bit 8 moves forward and wraps to 0, and bit 4 moves back and wraps to the last item. The
        // cooldown set by the first move makes the second check fail in the same call, so at most
        // one move happens per update.
        if(GameKeyCanvas.isHeld(8) != 0 && !GameBase.inputBlocked && GameBase.cooldown == 0)
        {
            cursorIndex++;
            Engine.menuMoved = true;
            GameBase.cooldown = 3;
            // Latching here folds in pending events at once, so the confirm check below reads
            // freshly latched justPressedBits.
            GameKeyCanvas.latchKeys();
            if(cursorIndex >= itemCount)
            {
                cursorIndex = 0;
            }
        }
        if(GameKeyCanvas.isHeld(4) != 0 && !GameBase.inputBlocked && GameBase.cooldown == 0)
        {
            cursorIndex--;
            Engine.menuMoved = true;
            GameBase.cooldown = 3;
            GameKeyCanvas.latchKeys();
            if(cursorIndex < 0)
            {
                cursorIndex = itemCount - 1;
            }
        }
        // Confirm is bit 16, or soft key bit 131072 while corner 0 shows id 3.
        if((GameKeyCanvas.isJustPressed(16) != 0 && !GameBase.inputBlocked) || (GameKeyCanvas.isJustPressed(131072) != 0 && !GameBase.inputBlocked && GameKeyCanvas.getSoftKey(0) == 3))
        {
            GameBase.instance.menuOpened = false;
            // The item is read at the same index that paint shows, listOffset included.
            int idx = (7 + GameBase.listOffset) + cursorIndex * 4;
            GameBase.instance.handleCommand(GameBase.sequence[idx + 1], GameBase.sequence[idx + 2]);
            Engine.menuConfirmed = true;
            GameKeyCanvas.latchKeys();
        }
    }
}
