/*
 * Scene contract of two methods: update, and paint, which draws onto a Graphics.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface GameScene
{

    void update();

    void paint(Graphics g);
}
