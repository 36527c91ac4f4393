package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Board animations of LevelBoard, one MovingTile per cell: the tiles dropping into their cells
 * at level start, the "ready" and "go" images that follow, and the tiles vanishing with
 * particles at level end.
 */
public final class BoardAnimation {

    // Frames the "ready" image and then the "go" image are shown
    private static final int READY_FRAMES = 12;
    private static final int GO_FRAMES = 8;

    /**
     * Shared by every level; create always returns this one object.
     */
    private static BoardAnimation instance;

    // Tile of the cell (col, row) at index col * 8 + row
    private MovingTile[] tiles = new MovingTile[64];
    // Frames of the reveal run so far
    private int revealFrame = 0;

    private BoardAnimation() {
        for (int i = 0; i < 64; i++) {
            tiles[i] = new MovingTile();
        }
    }

    /**
     * Creates the instance on the first call and returns the same one after that.
     */
    public static BoardAnimation create() {
        if (instance == null) {
            instance = new BoardAnimation();
        }
        return instance;
    }

    // Sets up the intro: every tile drops in from one cell above its own, one diagonal of the
    // board per frame from the top-left corner, so the intro takes 14 + 4 = 18 frames. All
    // positions are taken from boardX, boardY and tileSize at each call.
    public void start() {
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                int x = LevelBoard.boardX + col * LevelBoard.tileSize;
                int y = LevelBoard.boardY + row * LevelBoard.tileSize;
                // The delay is the diagonal index, from 0 for the top-left cell up to 14 for the
                // bottom-right one.
                tiles[col * 8 + row].setMotion(col, row, x, y, x, y - LevelBoard.tileSize, (byte) (col + row));
            }
        }
    }

    // Restarts the reveal, so isDone stays false until the new level's reveal has run.
    public void reset() {
        revealFrame = 0;
    }

    /**
     * Steps all 64 tiles, unused cells included, because isFinished waits on every tile.
     */
    public void stepIntro() {
        for (int i = 0; i < 64; i++) {
            tiles[i].advance();
        }
    }

    // Unused cells (levelData 0) keep the background and get no tile.
    public void paintIntro(Graphics g) {
        for (int i = 0; i < 64; i++) {
            // levelData is indexed [col][row]; i >> 3 and i & 7 undo col * 8 + row, e.g. 19 gives
            // col 2, row 3.
            if (LevelBoard.levelData[i >> 3][i & 7] != 0) {
                tiles[i].draw(g);
            }
        }
    }

    /**
     * True only when every one of the 64 tiles reports finished, unused cells included.
     */
    public boolean isFinished() {
        for (int i = 0; i < 64; i++) {
            if (!tiles[i].isFinished()) {
                return false;
            }
        }
        return true;
    }

    // The whole screen is drawn again on the next frame, so the image of this frame never
    // stays behind, also after the last one.
    public void stepReveal() {
        // revealFrame stops at 21, one past 12 + 8, so it cannot grow however long play lasts.
        if (revealFrame <= READY_FRAMES + GO_FRAMES) {
            revealFrame++;
        }
        Engine.clearScreen = true;
    }

    // Draws the language's "ready" image, then its "go" image, centred on the board.
    public void paintReveal(Graphics g) {
        if (isDone()) {
            return;
        }
        // After n steps, frames 1 to 12 show the ready image and 13 to 20 the go image; slotIndex
        // picks the language's entry.
        int imageId = revealFrame <= READY_FRAMES ? LevelBoard.slotBaseE[LevelBoard.slotIndex]
                : LevelBoard.slotBaseF[LevelBoard.slotIndex];
        g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
        // The >> binds looser than -, so x is (screenWidth - width) / 2. boardHalfWidth also
        // serves as the vertical half size. Anchor 20 is TOP | LEFT.
        g.drawImage(Engine.images[imageId], Engine.screenWidth - Engine.images[imageId].getWidth() >> 1,
                LevelBoard.boardY + LevelBoard.boardHalfWidth - (Engine.images[imageId].getHeight() >> 1), 20);
    }

    // Stays true after the reveal, through play, until the next reset.
    public boolean isDone() {
        return revealFrame > READY_FRAMES + GO_FRAMES;
    }

    // The used cells vanish one per frame in reading order. A particle group lives up to 15
    // frames, so no more than 15 of LevelBoard's 16 groups are busy at once.
    public void startOutro() {
        int delay = 0;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                int x = LevelBoard.boardX + col * LevelBoard.tileSize;
                int y = LevelBoard.boardY + row * LevelBoard.tileSize;
                // Start and end are the same point, so a tile only waits out its delay before it
                // vanishes.
                tiles[col * 8 + row].setMotion(col, row, x, y, x, y, (byte) delay);
                // Unused cells do not raise the delay, so the vanishing runs on with no empty
                // frames.
                if (LevelBoard.levelData[col][row] != 0) {
                    delay++;
                }
            }
        }
    }

    /**
     * Only tiles of used cells step, each with its particle effect.
     */
    public void stepOutro() {
        for (int i = 0; i < 64; i++) {
            if (LevelBoard.levelData[i >> 3][i & 7] != 0) {
                tiles[i].stepWithEffect();
            }
        }
    }

    // Drawn every frame over the board, also after the last tile is gone, since LevelBoard
    // draws the tiles again before it.
    public void paintOutro(Graphics g) {
        for (int i = 0; i < 64; i++) {
            if (LevelBoard.levelData[i >> 3][i & 7] != 0) {
                tiles[i].drawIdle(g);
            }
        }
    }
}
