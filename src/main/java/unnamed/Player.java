package unnamed;

import javax.microedition.lcdui.Graphics;

import main.Game;

/**
 * A seated player and its figure. The figure sheet has one row of two frames per pose: 0 stand,
 * 1 walk, 2 strike, 3 hurt, 4 guard, 5 cheer.
 */
public final class Player {
    public int id = -1;
    public String name = "";
    public int x, y, targetX, targetY, direction, facing, frameIndex, animation, state, height;
    public int hp, maxHp = 100, hpDelta, mp, maxMp = 100, mpDelta, shield, shieldBlink, pose = 4,
            attack;
    public boolean charged, acting;
    SpriteSheet avatar;
    private int action, actionTime, statusTime;

    public String getName() {
        return this.name;
    }

    public void setAnimation(int animation) {
        this.animation = animation;
        this.frameIndex = 0;
    }

    /**
     * A status of n makes the figure blink for 2n frames.
     */
    public void setStatus(byte status) {
        this.statusTime = status * 2;
    }

    /**
     * An action is a one-off pose of 12 frames, played faster than standing. When it ends the
     * player is no longer acting.
     */
    public void playAction(int action) {
        this.action = action;
        this.actionTime = 12;
        this.pose = 2;
        this.frameIndex = 0;
    }

    /**
     * The attacker walks up to stand a figure's width short of the target, facing it.
     */
    public void attackAt(int x, int y) {
        this.targetX = x < this.x ? x + 30 : x - 30;
        this.targetY = y;
        this.facing = this.direction = x < this.x ? TurnRules.leftFacing : 0;
    }

    /**
     * Leaves the game's state behind; the server's room message sets hp and mp again.
     */
    public void reset() {
        this.hpDelta = this.mpDelta = this.shield = this.shieldBlink = this.attack = 0;
        this.charged = this.acting = false;
        this.state = this.actionTime = this.statusTime = 0;
        setAnimation(0);
    }

    /**
     * Walks 6 pixels a frame toward the target and steps the figure's frames every pose frames.
     */
    public void update() {
        this.x += step(this.targetX - this.x);
        this.y += step(this.targetY - this.y);
        if (Game.frameCount % this.pose == 0) {
            ++this.frameIndex;
        }
        if (this.actionTime > 0 && --this.actionTime == 0) {
            this.acting = false;
        }
        if (this.statusTime > 0) {
            --this.statusTime;
        }
    }

    private static int step(int distance) {
        return distance > 6 ? 6 : distance < -6 ? -6 : distance;
    }

    public void paint(Graphics g) {
        if (this.avatar == null || this.statusTime % 4 > 1) {
            return;
        }
        int row = this.animation;
        int transform = this.facing;
        if (this.actionTime > 0) {
            // Action 9 is the attacker's cheer; the others (10, 20) are being hit.
            row = this.action == 9 ? 5 : 3;
        } else if (this.x != this.targetX) {
            row = 1;
            transform = this.targetX < this.x ? TurnRules.leftFacing : 0;
        } else if (this.state == -1 && this.acting) {
            row = 2;
        }
        this.avatar.drawFrame(row * 2 + this.frameIndex % 2, this.x, this.y, transform,
                Graphics.BOTTOM | Graphics.HCENTER, g);
    }
}
