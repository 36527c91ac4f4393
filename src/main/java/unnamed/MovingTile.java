/*
 * Animates one board tile toward a destination pixel position over phases 0 to 3, after an
 * optional delay counted in calls. setMotion must run first. advance or stepWithEffect then moves
 * the phase on by one per call, draw or drawIdle paints the tile, and isFinished turns true at
 * phase 3.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An animated tile moving toward a destination cell. Stores the board
 * cell, destination position, current position, an optional start
 * delay and a phase counter (-1 to 3) that advances once per frame.
 */
public final class MovingTile
{

    private int currentX;
    private int currentY;
    private int destX;
    private int destY;
    private int stepX;
    private int stepY;
    private byte phase;
    private byte column;
    private byte row;
    private boolean moving = false;
    private byte delay = 0;

    public MovingTile()
    {
    }

    public final void setMotion(int col, int rowIndex, int toX, int toY, int fromX, int fromY, byte startDelay)
    {
        column = (byte)col;
        row = (byte)rowIndex;
        destX = toX;
        destY = toY;
        currentX = fromX;
        currentY = fromY;
        delay = startDelay;
        moving = false;
        phase = -1;
        // Each step is a quarter of the starting gap, shifted so that negative gaps round down:
        // going from 40 to 0 gives 10, going from 0 to 3 gives -1.
        stepX = (currentX - destX) >> 2;
        stepY = (currentY - destY) >> 2;
    }

    public final void advance()
    {
        if(phase >= 3)
        {
            return;
        }
        // Delay calls leave phase unchanged and moving false, so draw shows only the cell
        // background.
        if(delay > 0)
        {
            delay--;
            return;
        }
        moving = true;
        phase++;
        // Subtracts phase times step on each call, so x going from 40 toward 0 with step 10 reads
        // 40, 30 and 10 at phases 0, 1 and 2.
        currentX -= phase * stepX;
        currentY -= phase * stepY;
    }

    public final boolean isFinished()
    {
        return phase == 3;
    }

    public final void draw(Graphics g)
    {
        LevelBoard.drawCellBackground(g, column, row);
        if(!moving)
        {
            return;
        }
        if(phase < 3)
        {
            // The tile image comes from the low five bits of the cell's level data. Before phase
            // 3, x is also shifted left by phase tile widths; at phase 3 the tile sits exactly at
            // the destination.
            g.drawImage(Engine.images[LevelBoard.cellImageIds[LevelBoard.levelData[column][row] & 0x1f]], currentX - phase * LevelBoard.tileSize, currentY, 20);
        } else
        {
            g.drawImage(Engine.images[LevelBoard.cellImageIds[LevelBoard.levelData[column][row] & 0x1f]], destX, destY, 20);
        }
    }

    public final void stepWithEffect()
    {
        if(phase >= 3)
        {
            return;
        }
        if(delay > 0)
        {
            delay--;
            return;
        }
        moving = true;
        phase++;
        // Particles spawn only on the first active call, at the cell's pixel position from
        // tileSize and the board origin.
        if(phase == 0)
        {
            LevelBoard.spawnParticles(column * LevelBoard.tileSize + LevelBoard.boardX, row * LevelBoard.tileSize + LevelBoard.boardY, 32);
        }
    }

    public final void drawIdle(Graphics g)
    {
        LevelBoard.drawCellBackground(g, column, row);
        // While delayed, the tile still shows at its destination; after that, particles draw until
        // phase 3, and then only the background remains.
        if(delay > 0)
        {
            g.drawImage(Engine.images[LevelBoard.cellImageIds[LevelBoard.levelData[column][row] & 0x1f]], destX, destY, 20);
        } else
        if(phase < 3)
        {
            LevelBoard.drawParticles(g);
        }
    }
}
