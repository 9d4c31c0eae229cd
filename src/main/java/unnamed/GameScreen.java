/*
 * Runs a two-player 8x8 tile-matching match against a network peer, keeping the grid in board as
 * Tile objects that are built once per game and then reused. Input from pointer drags or direction
 * keys selects a cell and swaps it with a neighbour through swapTiles; update slides the pair into
 * place, then either swaps it back or sends the move to the server through NetworkClient. Server
 * results come back through applyMatch, which clears matched cells, launches effects toward the
 * player bars, drops tiles down with dropTiles and writes in the new types. Each frame, update
 * also drives falling tiles, particles, the attack sequence and the gradual HP/MP changes, while
 * paintGame draws the board, cursor, bars and remaining turn time. The flags cursor, dragFrom,
 * isMoving and isProcessing are shared by input, update and painting, and startGame must build the
 * board before any method that reads its tiles.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.Game;
import main.HieuNguyen;

public final class GameScreen extends BaseScreen {
    /**
     * Shared screen returned by getInstance, created on its first call.
     */
    public static GameScreen instance;
    /**
     * Indexed [row][col]; cursor and dragFrom use the flat index row * 8 + col, so index 19 is row
     * 2, column 3. Entries stay null until buildBoard runs.
     */
    private Tile[][] board = new Tile[8][8];
    /**
     * boardX and boardY are the screen position of the board's top-left corner; tile x and y are
     * relative to it, which is why paintGame translates by them before drawing tiles.
     */
    private int boardX, boardY, tileSize;
    /**
     * Flat index of the selected cell that the next swap moves from, or -1 when nothing is
     * selected.
     */
    int dragFrom;
    /**
     * -1 while idle; otherwise update advances it by 2 each frame, clears a growing centred square
     * whenever it lands on a multiple of 10 and drops the tiles once it reaches 50.
     */
    private int jackpotTimer = -1;
    /**
     * Resting x positions of the local player and the opponent, set by layoutPieces; attackers
     * walk back to them and effects aim at bars placed from them.
     */
    private int playerBarX, enemyBarX;
    /**
     * Attack pause counter: -1 idle, counts down from 20 (30 when boosted) while the attacker
     * stands at the target, then -2 while it walks back to its bar.
     */
    private byte turnTimer = -1;
    /**
     * Particles and flashes as Tile objects; life > 0 marks a short flash, falling marks a gravity
     * particle and the rest home in on a target point.
     */
    private Vector effects = new Vector();
    /**
     * True from swapTiles until update sees the swapped tiles reach their targets; it blocks new
     * swaps and selections while it is set.
     */
    boolean isMoving = false;
    /**
     * True while tiles fall after buildBoard or dropTiles; update clears it only once every tile
     * has landed, and input, swaps and canMatchAt stay blocked until then.
     */
    private boolean isProcessing = false;

    /**
     * Soft-key commands; their event codes 20 and 21 are the cases handled in onEvent.
     */
    ScreenState selectCommand;
    ScreenState quitCommand;

    /**
     * Lazily creates the instance on the first call and returns the same one afterwards.
     */
    public static GameScreen getInstance() {
		if (instance==null)
			instance = new GameScreen();
		return instance;
	}
    
    /**
     * Creates the two soft-key commands and loads the effect sprite sheet with frames 11 *
     * Metrics.scale pixels square.
     */
    public GameScreen() {
        selectCommand = new ScreenState(Text.selectLabel, 20);
        quitCommand = new ScreenState(Text.quitLabel, 21);
        // The sprite sheet is loaded between Audio.open and Audio.close on Text.boardPack, so the
        // load happens while that pack is open.
        Audio.open(Text.boardPack);
        this.spriteSheet = SpriteSheet.load("st", 11 * Metrics.scale, 11 * Metrics.scale);
        Audio.close();
    }

    /**
     * Event 20 selects or deselects the cell under the cursor and event 21 abandons the game;
     * every event is then passed on to super.onEvent, whether or not it was handled here.
     */
    @Override
    public final void onEvent(int event, int param) {
        switch (event) {
            // Select is ignored while a swap is animating, so that the selection cannot change
            // under a moving pair.
            case 20 :
                if (this.isMoving) {
                    break;
                }

                // A second select while a cell is already chosen cancels the choice, as does a
                // select when it is not the local player's turn, the left command is not select or
                // the board is still settling.
                if (this.dragFrom != -1 || leftCommand != selectCommand || turnPlayerId != HieuNguyen.player.id
                        || this.isProcessing) {
                    this.dragFrom = -1;
                    break;
                }

                // Marks the current cursor cell as the swap source; the next cursor move in
                // handleInput then triggers swapTiles.
                this.dragFrom = this.cursor;
                break;
            // Quit falls through to super.onEvent after abandoning.
            case 21 :
                this.abandonGame();
        }

        super.onEvent(event, param);
    }

    /**
     * Tells the server the game is left and drops out locally, so that no turn is active and no
     * soft-key action remains.
     */
    private void abandonGame() {
        NetworkClient client = NetworkClient.getInstance();

        try {
            // A failed send is only printed; leaveGame and the state reset below still run.
            client.sendCommand((byte) 49);
        } catch (Exception e) {
            e.printStackTrace();
        }

        client.leaveGame();
        // -1 matches no player id, so turn checks against the local player are false from here on.
        turnPlayerId = -1;
        leftCommand = BaseScreen.disabledCommand;
        rightCommand = null;
    }

    /**
     * Recomputes board geometry from the canvas size, then layoutPieces and the bar drawing read
     * tileSize, barLength and boardX from it.
     */
    @Override
    public final void updateLayout() {
        super.updateLayout();
        // Canvases taller than 250 get 24 * Metrics.scale pixel tiles, for example 48 at scale 2
        // for a 384-pixel board; others use fixed 16-pixel tiles.
        if (Game.canvasHeight > 250) {
            this.tileSize = 24 * Metrics.scale;
            // The byte cast keeps only values up to 127, so 24 * Metrics.scale must stay within
            // that for the tile image rows to line up.
            this.tileDrawSize = (byte) (24 * Metrics.scale);
        } else {
            this.tileSize = 16;
            this.tileDrawSize = 16;
        }

        this.barLength = 40 * Metrics.scale;
        // Board centring is skipped while an attack pause is running, so the board does not jump
        // under moving players; for example width 240 with 16-pixel tiles gives boardX (240 - 128)
        // / 2 = 56.
        if (this.turnTimer == -1 || !BaseScreen.playing) {
            this.boardX = (Game.width - (this.tileSize << 3)) / 2;
        }

        // Leaves half a tile plus 2 pixels above the board for its frame; screens narrower than
        // 160 pixels place it at the very top.
        this.boardY = this.tileSize / 2 + 2;
        if (Game.width < 160) {
            this.boardY = 0;
        }
    }

    /**
     * Starts a match: resets input and screen state, sets the first turn and its deadline, places
     * the players and builds the board from layout, which must be at least 8 by 8.
     */
    public final void startGame(int playerId, int turnDuration, byte[][] layout) {
        // Input and per-game state are cleared first, so that keys or flags from a previous game
        // cannot act on the new board.
        InputManager.reset();
        clearState();
        this.gameOver = false;
        turnPlayerId = playerId;
        BaseScreen.turnSeconds = turnDuration;
        leftCommand = null;
        rightCommand = null;
        this.lastTarget = -1;
        // Deadline in milliseconds; update compares it with the clock, and paintGame shows the
        // seconds left until it.
        BaseScreen.turnDeadline = System.currentTimeMillis() + BaseScreen.turnSeconds * 1000;
        if (HieuNguyen.player.id == turnPlayerId) {
            // pendingTurn delays the local player's first move decision until the initial tiles
            // have landed, since update only checks for a move once isProcessing ends.
            this.pendingTurn = true;
        }

        // Layout runs before layoutPieces, which reads boardX, tileSize and barLength.
        this.updateLayout();
        this.layoutPieces();
        BaseScreen.playing = true;
        this.dragFrom = -1;
        // buildBoard sets isProcessing, so input stays locked until the drop-in animation
        // finishes.
        this.buildBoard(layout);
        Game.clearKeys();
    }

    /**
     * Places each present player on a line near the bottom edge: the local player at the left bar
     * position and every other player at the right one, facing left.
     */
    public final void layoutPieces() {
        BarRenderer.getInstance().reset();
        int left = this.boardX;
        int width = this.tileSize << 3;
        // Short canvases spread the bars over the screen width minus 25 pixels per side instead of
        // over the board width, for example left 25 and width 190 on a 240-pixel screen.
        if (Game.canvasHeight < 250) {
            width = Game.width - 50;
            left = 25;
        }

        // Slots whose id is -1 are empty and skipped; only other players' avatars are loaded.
        for (int i = 0; i < BaseScreen.maxPlayers; ++i) {
            Player player = (Player) BaseScreen.players.elementAt(i);
            if (player.id != -1) {
                if (player.id != HieuNguyen.player.id) {
                    AvatarLoader.load(player);
                }

                // targetY and y are set together so the player starts at rest and does not animate
                // toward the new line.
                player.targetY = player.y = Game.canvasHeight - Game.softkeyHeight - Metrics.lineHeight / 2;
                // When the player line lies above the board's bottom edge, left moves to just left
                // of the board by a bar length plus margin, clamped at 0; the assignment only
                // happens when the first test holds.
                if (player.y < this.tileSize << 3
                        && (left = this.boardX - this.barLength - 15 * Metrics.scale) < 0) {
                    left = 0;
                }

                if (Game.width < 160) {
                    player.targetY = player.y = Game.canvasHeight - 10;
                }

                if (Game.layoutMode == 0 && Game.width > 200) {
                    player.targetY = player.y = player.y - 10;
                }

                // With left 25, barLength 40 and scale 1, playerBarX is 25 + 15 + 40 = 80 and
                // enemyBarX is 25 + 190 - 15 - 40 = 160.
                if (player.id == HieuNguyen.player.id) {
                    this.playerBarX = left + 15 * Metrics.scale + this.barLength;
                    player.targetX = player.x = this.playerBarX;
                    player.direction = 0;
                    player.facing = 0;
                } else {
                    this.enemyBarX = left + width - 15 * Metrics.scale
                            - this.barLength;
                    player.targetX = player.x = this.enemyBarX;
                    player.facing = player.direction = TurnRules.leftFacing;
                }

                player.frameIndex = 0;
                player.animation = 0;
                player.setAnimation(player.animation);
            }
        }
    }

    /**
     * Creates a fresh Tile for every cell and starts them all falling into place; tileTypes must
     * be at least 8 by 8 and is read row by row.
     */
    final void buildBoard(byte[][] tileTypes) {
        this.isProcessing = true;

        // delay restarts at 20 for each row and drops by one per column from right to left, so
        // column 7 starts with dy -20 and column 3 with -16.
        for (int row = 7; row >= 0; --row) {
            int delay = 20;

            for (int col = 7; col >= 0; --col) {
                this.board[row][col] = new Tile(col * this.tileSize,
                        row * this.tileSize, tileTypes[row][col]);
                // frame holds the landing y that the fall in update stops at.
                this.board[row][col].frame = this.board[row][col].y;
                // A negative dy first throws the tile upward; update adds 2 each frame until it
                // falls back down to frame.
                this.board[row][col].dy = -delay;
                --delay;
                this.board[row][col].falling = true;
                // The start height depends on the column, not the row: with 16-pixel tiles column
                // 3 starts at y -72 whatever its row.
                this.board[row][col].y = -(col * this.tileSize + 24);
            }
        }

    }

    /**
     * Per-frame logic, run in this order: turn timeout, swap slides, swap-back or send, falling
     * tiles and the end-of-settle turn decision, jackpot clearing, effects, player attack sequence
     * and bar catch-up, then score counters.
     */
    @Override
    public final void update() {
        super.update();
        // Outside a match and not waiting, only the waiting room is updated.
        if (!BaseScreen.playing && !BaseScreen.waiting) {
            updateWaiting();
            return;
        }
        // The deadline is reset to 0 once it passes, so the timeout fires only once; on the local
        // player's open turn it abandons the game.
        if (BaseScreen.turnDeadline != 0L) {
            BaseScreen.currentTime = System.currentTimeMillis();
            if (BaseScreen.currentTime > BaseScreen.turnDeadline) {
                BaseScreen.turnDeadline = 0L;
                if (turnPlayerId == HieuNguyen.player.id && leftCommand == selectCommand) {
                    this.abandonGame();
                }
            }
        }
        // This local shadows the field of the same name and only reports whether any swapped tile
        // is still sliding this frame.
        boolean isMoving = false;
        boolean targetReached = false;

        int index;
        Tile tile;
        int status;
        // Each sliding tile moves half of its remaining distance per frame and snaps once both
        // halves are at most 1: from x 0 to 32 it goes 16, 24, 28, 30 and then 32, and on the next
        // frame it reports status -1.
        for (index = 63; index >= 0; --index) {
            if (this.board[index / 8][index % 8] != null
                    && this.board[index / 8][index % 8].motion == 1) {
                tile = this.board[index / 8][index % 8];
               
                // Status -1 means already at the target; statuses 0, 1 and 2 all count as still
                // moving below.
                if (tile.x == tile.targetX && tile.y == tile.targetY) {
                    status = -1;
                } else if (Math.abs((tile.targetX - tile.x) / 2) <= 1
                        && Math.abs((tile.targetY - tile.y) / 2) <= 1) {
                    tile.x = tile.targetX;
                    tile.y = tile.targetY;
                    status = 0;
                } else {
                    // Each axis is stepped separately, so a tile already aligned on one axis only
                    // moves on the other.
                    if (tile.x != tile.targetX) {
                        tile.x += (tile.targetX - tile.x) / 2;
                    }

                    if (tile.y != tile.targetY) {
                        tile.y += (tile.targetY - tile.y) / 2;
                    }

                    // Halving uses integer division, so the snap branch above is what finally
                    // closes the last one or two pixels.
                    if (MathUtil.distance(tile.x, tile.y, tile.targetX, tile.targetY) <= tile.kind
                            / 5) {
                        status = 2;
                    } else {
                        status = 1;
                    }
                }

                // The tile stops sliding here; targetReached is set on the frame after the snap,
                // not on the snap itself.
                if (status == -1) {
                    this.board[index / 8][index % 8].motion = 0;
                    targetReached = true;
                } else {
                    isMoving = true;
                }
            }
        }

        // a finished swap that makes no match is swapped back
        if (targetReached && this.isMoving) {
            // Either end of the swap may complete a line, so both cells are tested; canMatchAt is
            // false while isProcessing, which also sends this to the swap-back branch.
            if (!this.canMatchAt(this.cursor) && !this.canMatchAt(this.dragFrom)) {
                // cursor and dragFrom are exchanged so swapTiles moves the pair back, leaving the
                // cursor on the cell first selected.
                index = this.cursor;
                this.cursor = this.dragFrom;
                this.dragFrom = index;
                this.swapTiles();
                // The local player gets select and quit back for another try, since the move was
                // rejected locally and nothing was sent.
                leftCommand = selectCommand;
                rightCommand = quitCommand;
            } else if (turnPlayerId == HieuNguyen.player.id) {
                // A valid swap is only reported for the local player's turn; matches, drops and
                // new tiles then arrive through applyMatch.
                NetworkClient.getInstance().sendSwap(this.dragFrom, this.cursor);
            }

            // Cleared after either branch, so the swap-back slide runs with isMoving false and is
            // not tested again for matches.
            this.isMoving = false;
            this.dragFrom = -1;
        }

        // Gravity only runs while no swap is sliding, so a swap and a drop never animate at the
        // same time.
        if (!isMoving) {
            boolean stillFalling = false;

            for (index = 63; index >= 0; --index) {
                if (this.board[index / 8][index % 8] != null
                        && this.board[index / 8][index % 8].falling) {
                    // dx moves 1 toward zero each frame until it is within 1 of zero, for example
                    // 5, 4, 3, 2, 1.
                    this.board[index / 8][index % 8].x += this.board[index
                            / 8][index % 8].dx;
                    if (this.board[index / 8][index % 8].dx > 1
                            || this.board[index / 8][index % 8].dx < -1) {
                        this.board[index / 8][index % 8].dx -= this.board[index
                                / 8][index % 8].dx
                                / MathUtil.abs(this.board[index / 8][index % 8].dx);
                    }

                    tile = this.board[index / 8][index % 8];
                    // Position is advanced with the current dy before gravity adds 2, so a tile
                    // starting at dy -16 rises 16, then 14, then 12 and so on before it falls.
                    tile.y += this.board[index / 8][index % 8].dy;
                    this.board[index / 8][index % 8].dy += 2;
                    // Landing clamps y to frame so an overshoot never shows, and marks the tile as
                    // settled.
                    if (this.board[index / 8][index % 8].y >= this.board[index / 8][index % 8].frame) {
                        this.board[index / 8][index % 8].y = this.board[index / 8][index % 8].frame;
                        this.board[index / 8][index % 8].falling = false;
                    } else {
                        stillFalling = true;
                    }
                }
            }

            // Runs once, on the first frame with no falling tiles after buildBoard or dropTiles.
            if (!stillFalling && this.isProcessing) {
                if (turnPlayerId == HieuNguyen.player.id) {
                    // Outside the first turn, a settle only leads to checkMatches when hintPending
                    // is set.
                    if (!this.pendingTurn) {
                        if (this.hintPending) {
                            this.checkMatches();
                        }
                    } else if (this.hasMatchAvailable()) {
                        // On the first turn the local player gets select and quit only if a move
                        // exists; otherwise the server is told there is no move.
                        leftCommand = selectCommand;
                        rightCommand = quitCommand;
                    } else {
                        NetworkClient.getInstance().sendNoMove();
                    }

                    // pendingTurn is consumed by the first settle of the local player's turn, so
                    // the check does not repeat.
                    this.pendingTurn = false;
                }

                // Unlocks input and swaps for every player, not only the one whose turn it is.
                this.isProcessing = false;
            }
        }

        int i;
        // The square cleared spans 4 - t/10 up to 4 + t/10, excluding the end: t 10 clears rows
        // and columns 3 to 4, t 20 clears 2 to 5 and t 40 clears the whole board.
        if (this.jackpotTimer != -1) {
            if (this.jackpotTimer % 10 == 0) {
                // At t 0 the range from 4 to 4 is empty, so nothing is cleared on that step.
                for (i = 4 - this.jackpotTimer / 10; i < 4
                        + this.jackpotTimer / 10; ++i) {
                    for (index = 4 - this.jackpotTimer / 10; index < 4
                            + this.jackpotTimer / 10; ++index) {
                        this.spawnEffect(this.board[i][index].x + 12,
                                this.board[i][index].y + 12, this.board[i][index].type);
                        // A cleared cell becomes -1, and spawnEffect ignores -1, so cells cleared
                        // on an earlier step give no second effect.
                        this.board[i][index].type = -1;
                    }
                }
            }

            // At 50 the holes are filled by dropTiles and the timer returns to idle.
            this.jackpotTimer += 2;
            if (this.jackpotTimer >= 50) {
                this.dropTiles();
                this.jackpotTimer = -1;
            }
        }

        Tile effect;
        // Effects are advanced in list order; a removed effect shifts later ones down one place in
        // the Vector.
        for (i = 0; i < this.effects.size(); ++i) {
            effect = (Tile) this.effects.elementAt(i);
            // Flashes count life up from 1 and are removed when it reaches 3, so each shows for
            // two frames.
            if (effect.life > 0) {
                effect.life++;
                if (effect.life == 3) {
                    this.effects.removeElement(effect);
                    continue;
                }
            }

            // Homing stars keep their heading angle in dy and steer by turnRate * motion each
            // frame until the angle to the target is within 10.
            if (!effect.falling) {
                // The y difference is negated because screen y grows downward while the angle is
                // measured with y growing upward.
                int targetAngle = MathUtil.angle(effect.targetX - effect.x, -(effect.targetY - effect.y));
                if (MathUtil.abs(targetAngle - effect.dy) > 10) {
                    effect.dy -= effect.turnRate * effect.motion;
                    effect.dy = MathUtil.normalizeAngle(effect.dy);
                } else {
                    // Once aimed, the star locks onto the exact angle and gains 2 speed per frame,
                    // so it accelerates into the target.
                    effect.dy = targetAngle;
                    effect.speed += 2;
                }

                // Star frames cycle 1 to 4; paintEffects draws frame / 2 + 1.
                if (effect.frame >= 4) {
                    effect.frame = 0;
                }

                ++effect.frame;
                // MathUtil.cos and sin are scaled by 1024 here, so the shift by 10 turns speed *
                // cos into whole pixels, for example speed 8 at angle 0 gives a step of 8.
                int stepX = effect.speed * MathUtil.cos(effect.dy) >> 10;
                int stepY = -(effect.speed * MathUtil.sin(effect.dy)) >> 10;
                // The star is removed once the target is closer than one step, so it never
                // overshoots.
                if (MathUtil.distance(effect.x, effect.y, effect.targetX, effect.targetY) >= effect.speed) {
                    effect.x += stepX;
                    effect.y += stepY;
                } else {
                    this.effects.removeElement(effect);
                }
            } else {
                // Falling particles drift sideways with dx decaying toward zero and fall with dy
                // growing by 1 per frame.
                effect.x += effect.dx;
                if (effect.dx > 1 || effect.dx < -1) {
                    effect.dx -= effect.dx / MathUtil.abs(effect.dx);
                }

                effect.y += effect.dy;
                ++effect.dy;
                // Frames advance up to 19 for motion 1, which paintEffects shows as frame / 5,
                // from 0 to 3.
                if (effect.motion == 1 && effect.frame < 19) {
                    ++effect.frame;
                }

                // Removed once it passes below the screen, with boardY added to its y.
                if (effect.y + this.boardY > Game.height) {
                    this.effects.removeElement(effect);
                }
            }
        }

        // Drives the attack sequence for both players; state -1 marks a player walking to or from
        // a target, and turnTimer is shared between them.
        for (i = 0; i < 2; ++i) {
            Player player = (Player) BaseScreen.players.elementAt(i);
            // The inner branches only run once the player stands within 10 pixels of its targetX.
            if (player.state == -1
                    && MathUtil.abs(player.targetX - player.x) < 10) {
                // -2 means the walk back to the bar has finished, so the sequence ends here.
                if (this.turnTimer == -2) {
                    this.turnTimer = -1;
                    player.state = 0;
                    // The player whose id matches lastTarget gets status 10 and action 10;
                    // otherwise action 9 plays only when there was a target.
                    if (player.id == this.lastTarget) {
                        player.setStatus((byte) 10);
                        player.playAction(10);
                    } else {
                        player.animation = 0;
                        if (this.lastTarget != -1) {
                            player.playAction(9);
                        }
                    }

                    // Boost only lasts for one attack sequence.
                    this.boosted = false;
                    if (player.id == HieuNguyen.player.id) {
                        player.facing = 0;
                    }
                } else if (player.state == -1) {
                    // A charged player emits a burst above its head every sixth frame while
                    // standing.
                    if (player.charged && Game.frameCount % 6 == 3) {
                        this.spawnBurst(player.x,
                                player.y - player.height, 0);
                    }

                    if (this.turnTimer != -1) {
                        if (this.turnTimer >= 0) {
                            // Counts down one per frame; on reaching -1 the attacker becomes -2
                            // and is sent back to its bar position.
                            --this.turnTimer;
                            if (this.turnTimer == -1) {
                                this.turnTimer = -2;
                                if (player.id == HieuNguyen.player.id) {
                                    player.targetX = this.playerBarX;
                                } else {
                                    player.targetX = this.enemyBarX;
                                }
                            }
                        }
                    } else {
                        // First frame at the target: the other player plays reaction 20 and both
                        // are marked as acting, then the pause starts.
                        for (index = 0; index < 2; ++index) {
                            Player other = (Player) BaseScreen.players.elementAt(index);
                            if (other.id != player.id) {
                                other.playAction(20);
                                other.animation = 4;
                                other.acting = true;
                                player.acting = true;
                            }
                        }

                        // A boosted attack pauses for 30 frames instead of 20.
                        this.turnTimer = 20;
                        if (this.boosted) {
                            this.turnTimer = 30;
                        }
                    }
                }
            }
            
            // move pending hp change into hp step by step
            int step;
            // Pending HP moves into hp by maxHp / 100 + 1 per frame, clamped to what remains:
            // maxHp 350 and hpDelta 10 give steps 4, 4 and 2.
            if (player.hpDelta > 0) {
                step = player.maxHp / 100 + 1;
                if (player.hpDelta - step < 0) {
                    step = player.hpDelta;
                }

                player.hpDelta -= step;
                player.hp += step;
            } else if (player.hpDelta < 0) {
                step = player.maxHp / 100 + 1;
                if (player.hpDelta + step > 0) {
                    step = -player.hpDelta;
                }

                player.hp -= step;
                player.hpDelta += step;
            }
            
            // move pending mp change into mp step by step
            if (player.mpDelta > 0) {
                // MP steps are also sized from maxHp, not maxMp.
                step = player.maxHp / 100 + 1;
                if (player.mpDelta - step < 0) {
                    step = player.mpDelta;
                }

                player.mpDelta -= step;
                player.mp += step;
            } else if (player.mpDelta < 0) {
                step = player.maxHp / 100 + 1;
                if (player.mpDelta + step > 0) {
                    step = -player.mpDelta;
                }

                player.mp -= step;
                player.mpDelta += step;
            }
        }

        // Score counters lose one life per frame and disappear at 0; applyMatch adds 20 each time
        // the same type matches again.
        for (i = 0; i < this.scoreEffects.size(); ++i) {
            effect = (Tile) this.scoreEffects.elementAt(i);
            --effect.life;
            if ( effect.life <= 0) {
                this.scoreEffects.removeElement(effect);
            }
        }

    }

    /**
     * This checks every cell against 16 offset patterns. Entry dir gives two row offsets in
     * moveRowOffsets and two column offsets in moveColOffsets. Pattern 0 compares (r, c) with (r,
     * c + 1) and (r, c - 2). All 64 tiles must already exist.
     */
    final boolean hasMatchAvailable() {
        // All 64 cells must be non-null; this is read on the first settle and in startTurn, both
        // after buildBoard.
        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 8; ++col) {
                for (int dir = 0; dir < this.moveColOffsets.length; ++dir) {
                    // Both offsets are bounds-checked before any board read, so patterns that
                    // would leave the grid at an edge are skipped, not wrapped.
                    if (row + this.moveRowOffsets[dir][0] >= 0
                            && row + this.moveRowOffsets[dir][0] < 8
                            && row + this.moveRowOffsets[dir][1] >= 0
                            && row + this.moveRowOffsets[dir][1] < 8
                            && col + this.moveColOffsets[dir][0] >= 0
                            && col + this.moveColOffsets[dir][0] < 8
                            && col + this.moveColOffsets[dir][1] >= 0
                            && col + this.moveColOffsets[dir][1] < 8
                            && this.board[row][col].type == this.board[row + this.moveRowOffsets[dir][0]][col
                                    + this.moveColOffsets[dir][0]].type
                            && this.board[row][col].type == this.board[row + this.moveRowOffsets[dir][1]][col
                                    + this.moveColOffsets[dir][1]].type) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Turns a cleared tile at board position srcX, srcY into an effect aimed at the player whose
     * turn it is; types 0 and 4 spawn a falling burst, 1 to 3 spawn homing stars and -1 or 5 spawn
     * nothing.
     */
    private void spawnEffect(int srcX, int srcY, int effectType) {
        if (effectType != -1) {
            // With no player matching turnPlayerId, nothing is spawned.
            Player target = BaseScreen.findPlayer(this.turnPlayerId);
            if (target != null) {
                // Source coordinates are board-relative, so boardX and boardY are added to reach
                // screen space.
                if (effectType == 0) {
                    this.spawnBurst(srcX + this.boardX, srcY
                            + this.boardY, 0);
                    return;
                } else if (effectType == 4) {
                    this.spawnBurst(srcX + this.boardX, srcY
                            + this.boardY, 4);
                    return;

                } else {
                    // A type not named in the switch keeps target 0, 0.
                    int targetX = 0, targetY = 0;

                    switch (effectType) {
                        // Type 1 aims at the middle of the target's body, or beside its shield
                        // icon while the target has shield.
                        case 1:
                            targetX = target.x;
                            targetY = target.y
                                    - target.height / 2;
                            if (target.shield > 0) {
                                if (target.id == HieuNguyen.player.id) {
                                    targetX = this.playerBarX - 20
                                            - 7;
                                } else {
                                    targetX = this.enemyBarX
                                            + 7 + 20;
                                }

                                targetY = target.y - 22;
                            }
                            break;
                        // Type 2 aims at the end of the HP fill; for the local player with
                        // playerBarX 80, barLength 40 and hp 50 of 100 this is 80 - 20 - 40 + 20 =
                        // 40. maxHp must not be 0.
                        case 2:
                            if (target.id == HieuNguyen.player.id) {
                                targetX = this.playerBarX - 20
                                        - this.barLength + target.hp * this.barLength / target.maxHp;
                            } else {
                                targetX = this.enemyBarX + (this.barLength - target.hp * this.barLength / target.maxHp)
                                        + 20 - target.hp * this.barLength / target.maxHp;
                            }

                            targetY = target.y - 2 - 10 * Metrics.scale;
                            break;
                        // Type 3 does the same for the MP fill, using maxMp, which must not be 0.
                        case 3:
                            if (target.id == HieuNguyen.player.id) {
                                targetX = this.playerBarX - 20
                                        - this.barLength + target.mp * this.barLength / target.maxMp;
                            } else {
                                targetX = this.enemyBarX + (this.barLength - target.mp * this.barLength / target.maxMp)
                                        + 20 - target.mp * this.barLength / target.maxMp;
                            }

                            targetY = target.y - 5 * Metrics.scale;
                            break;
                        case 5:
                            return;
                    }

                    // A flash marks the start point before the stars leave.
                    Tile burst = new Tile(srcX + this.boardX, srcY
                            + this.boardY);
                    burst.life = 1;
                    this.effects.addElement(burst);
                    // Type 1 sends a single star, types 2 and 3 send three each.
                    int particleCount = effectType == 1 ? 1 : 3;

                    for (int i = 0; i < particleCount; ++i) {
                        Tile star = new Tile(srcX + this.boardX, srcY
                                + this.boardY);
                        star.kind = (short) effectType;
                        star.frame = MathUtil.random(3);
                        // dx is used here only to hold the base heading toward the target.
                        star.dx = MathUtil.angle(targetX - srcX, -(targetY - srcY));
                        // motion is -1, 0 or 1; it offsets the start heading by -90, 0 or +90
                        // degrees and sets the direction the star steers in update.
                        star.motion = (byte) MathUtil.randomRange(-1, 1);
                        star.dy = MathUtil.normalizeAngle(star.dx
                                + star.motion * 90);
                        // The star starts 10 pixels away from the tile centre along that heading,
                        // with the same 1024 scaling as in update.
                        int offsetX = 10 * MathUtil.cos(star.dy) >> 10;
                        int offsetY = -(10 * MathUtil.sin(star.dy)) >> 10;
                        star.targetX = (short) targetX;
                        star.targetY = (short) targetY;
                        star.x += offsetX;
                        star.y += offsetY;
                        star.frame = 0;
                        // Speed and turnRate are randomised per star so the stars of one tile
                        // spread apart.
                        star.speed = (byte) (MathUtil.random(4) + 4);
                        star.turnRate = (short) (10 + MathUtil.random(5));
                        this.effects.addElement(star);
                    }

                }
            }
        }
    }

    /**
     * Spawns a flash plus three gravity particles at screen position x, y; kind is stored in
     * speed, and -1 spawns nothing.
     */
    private void spawnBurst(int x, int y, int kind) {
        if (kind != -1) {
            Tile flash = new Tile(x, y);
            flash.life = 1;
            this.effects.addElement(flash);

            for (int i = 0; i < 3; ++i) {
                int sign = MathUtil.randomRange(-1, 1);
                Tile particle = new Tile(x, y);
                particle.falling = true;
                particle.frame = MathUtil.random(3);
                // Horizontal speed gets a random sign from randomRange, which can also be 0,
                // giving a particle with no sideways drift.
                particle.dx = sign * (MathUtil.random(100) / 10);
                // The vertical start is upward, and update adds 1 per frame to bring it back down.
                particle.dy = -MathUtil.random(100) / 10;
                particle.speed = (byte) kind;
                particle.motion = 1;
                particle.life = 0;
                this.effects.addElement(particle);
            }

        }
    }

    /**
     * This is the same test as hasMatchAvailable, but only for one flat index with the 6 patterns
     * in runRowOffsets (rows) and runColOffsets (columns). It is always false with no selection
     * or while the board is settling.
     */
    private boolean canMatchAt(int index) {
        if (this.dragFrom == -1 || this.isProcessing) {
            return false;
        }

        // The six pairs are two to the left, two above, two to the right, two below, one on each
        // side horizontally and one on each side vertically: every way a cell can sit in a line of
        // three.
        for (int dir = 0; dir < this.runColOffsets.length; ++dir) {
            if (index / 8 + this.runRowOffsets[dir][0] >= 0
                    && index / 8 + this.runRowOffsets[dir][0] < 8
                    && index / 8 + this.runRowOffsets[dir][1] >= 0
                    && index / 8 + this.runRowOffsets[dir][1] < 8
                    && index % 8 + this.runColOffsets[dir][0] >= 0
                    && index % 8 + this.runColOffsets[dir][0] < 8
                    && index % 8 + this.runColOffsets[dir][1] >= 0
                    && index % 8 + this.runColOffsets[dir][1] < 8
                    && this.board[index / 8][index % 8].type == this.board[index / 8 + this.runRowOffsets[dir][0]][index % 8 + this.runColOffsets[dir][0]].type
                    && this.board[index / 8][index % 8].type == this.board[index / 8 + this.runRowOffsets[dir][1]][index % 8 + this.runColOffsets[dir][1]].type) {
                return true;
            }
        }

        return false;
    }

    /**
     * Handles pointer dragging and direction keys; every path that swaps goes through swapTiles,
     * which only acts when a cell is selected and the board has settled.
     */
    @Override
    public final void handleInput() {
        super.handleInput();

        // A press on the board is only taken when no cell is selected; it is consumed so other
        // handlers do not also see it.
        if (Game.pointerPressed
                && Game.pointerInside(this.boardX, this.boardY, this.tileSize << 3,
                        this.tileSize << 3) && this.dragFrom == -1) {
            Game.pointerPressed = false;
            this.dragging = true;
            // Pointer pixels become a cell: with boardX 56 and 16-pixel tiles, pointerX 100 gives
            // column (100 - 56) / 16 = 2.
            int col = (Game.pointerX - this.boardX)
                    / this.tileSize;
            int row = (Game.pointerY - this.boardY)
                    / this.tileSize;
            this.cursor = (row << 3)
                    + col;
        }

        // Drags only count on the local player's open turn, with nothing moving or falling.
        if (!this.isMoving && !this.isProcessing && leftCommand == selectCommand
                && leftCommand != BaseScreen.disabledCommand && this.dragging) {
            if (Game.pointerDragged) {
                int dragX = Game.dragDeltaX();
                int dragY = Game.dragDeltaY();
                // A drag must pass half a tile on one axis; horizontal is tested first, so a
                // diagonal drag swaps sideways.
                if (dragX < -this.tileSize / 2) {
                    if (this.cursor % 8 < 7) {
                        // dragFrom takes the old cursor and the cursor then moves to the
                        // neighbour, a negative delta moving to column + 1; the column test keeps
                        // the swap inside the row.
                        this.dragFrom = this.cursor++;
                        this.dragging = false;
                        this.swapTiles();
                    }
                } else if (dragX > this.tileSize / 2) {
                    if (this.cursor % 8 > 0) {
                        this.dragFrom = this.cursor--;
                        this.dragging = false;
                        this.swapTiles();
                    }
                } else if (dragY < -this.tileSize / 2) {
                    // Vertical drags move the cursor by 8, a whole row; the row tests keep it
                    // within rows 0 to 7.
                    if (this.cursor / 8 < 7) {
                        this.dragFrom = this.cursor;
                        this.cursor += 8;
                        this.dragging = false;
                        this.swapTiles();
                    }
                } else if (dragY > this.tileSize / 2 && this.cursor >= 8) {
                    this.dragFrom = this.cursor;
                    this.cursor -= 8;
                    this.dragging = false;
                    this.swapTiles();
                }
            }

            // Releasing the pointer ends the drag even when no swap was made.
            if (Game.pointerReleased) {
                Game.pointerReleased = false;
                this.dragging = false;
            }
        }

        // Keys 2, 4, 6 and 8 move the cursor by -8, -1, +1 and +8, and do not move it past an
        // edge.
        if (BaseScreen.playing && leftCommand != BaseScreen.disabledCommand) {
            if (Game.keyPressed(2)) {
                if (!this.isMoving && !this.isProcessing) {
                    if (this.cursor >= 8) {
                        this.cursor -= 8;
                    }

                    // Without a selection swapTiles does nothing, so the key only moves the
                    // cursor; with one, it swaps the selected cell with the new cursor cell.
                    this.swapTiles();
                }
            } else if (Game.keyPressed(4)) {
                if (!this.isMoving && !this.isProcessing) {
                    if (this.cursor % 8 > 0) {
                        --this.cursor;
                    }

                    this.swapTiles();
                }
            } else if (Game.keyPressed(6)) {
                if (!this.isMoving && !this.isProcessing) {
                    if (this.cursor % 8 < 7) {
                        ++this.cursor;
                    }

                    this.swapTiles();
                }
            } else if (Game.keyPressed(8) && !this.isMoving
                    && !this.isProcessing) {
                if (this.cursor / 8 < 7) {
                    this.cursor += 8;
                }

                this.swapTiles();
            }

        }
    }

    /**
     * Starts a swap between the cursor and dragFrom cells when a cell is selected and the board is
     * not settling.
     */
    final void swapTiles() {
        // Both soft keys are taken away for the rest of the swap; update gives them back only if
        // the swap is undone.
        if (this.dragFrom != -1 && !this.isProcessing) {
            leftCommand = BaseScreen.disabledCommand;
            rightCommand = null;
            this.isMoving = true;
            this.dragging = false;
            // The Tile objects stay in their array slots; only their x, y and type are exchanged.
            Tile first = this.board[this.cursor / 8][this.cursor % 8];
            Tile second = this.board[this.dragFrom / 8][this.dragFrom % 8];
            int oldX = first.x;
            int oldY = first.y;
            short oldType = first.type;
            // Each tile takes its partner's position and type, and update then slides it back
            // toward its own target, so each type appears to travel to the other cell.
            first.x = second.x;
            first.y = second.y;
            first.type = second.type;
            second.x = oldX;
            second.y = oldY;
            second.type = oldType;
            // motion 1 puts both tiles into the slide loop in update.
            second.motion = 1;
            first.motion = 1;
        }
    }

    /**
     * Scans the whole board for runs of three or more in rows and columns, flags them as matched
     * and sends the board to the server if any were found.
     */
    final void checkMatches() {
        int matches = 0;

        int runLength;
        // Here start is a flat cell index 0..63. Cells marked -2 are skipped as run starts. A run
        // of 2 equal neighbours after the start cell means three in a row, and all of them are
        // flagged matched.
        for (int start = 0; start < 64; ++start) {
            // Horizontal runs are counted first, then vertical runs from the same start cell.
            if (this.board[start / 8][start % 8].type != -2) {
                runLength = 0;

                int cell;
                int next;
                // The next / 8 == start / 8 test stops a horizontal run at the end of its row, so
                // it never wraps into the next row.
                for (next = start + 1; next < 64
                        && next / 8 == start / 8
                        && this.board[start / 8][start % 8].type == this.board[next / 8][next % 8].type; ++next) {
                    ++runLength;
                }

                // For row 0 reading A A A B, start 0 counts 2 and flags cells 0, 1 and 2; start 1
                // counts 1 and flags nothing new.
                if (runLength > 1) {
                    for (cell = start; cell < start + runLength + 1; ++cell) {
                        this.board[cell / 8][cell % 8].matched = true;
                        matches = 1;
                    }
                }

                runLength = 0;

                // The vertical scan steps by 8, staying in the same column.
                for (next = start + 8; next < 64
                        && next % 8 == start % 8
                        && this.board[start / 8][start % 8].type == this.board[next / 8][next % 8].type; next += 8) {
                    ++runLength;
                }

                if (runLength > 1) {
                    // The end is start + (runLength + 1) * 8, so a count of 2 flags start, start +
                    // 8 and start + 16.
                    for (cell = start; cell < start + (runLength + 1 << 3); cell += 8) {
                        this.board[cell / 8][cell % 8].matched = true;
                        matches = 1;
                    }
                }
            }
        }

        // The matched flags are left set here; applyMatch clears them later.
        if (matches != 0) {
            NetworkClient.getInstance().sendBoard(this.board);
        } else if (this.waitingReset) {
            this.waitingReset = false;
            this.abandonGame();
        }

    }

    /**
     * Fills every -1 cell by shifting the column above it down one row and leaving a -2
     * placeholder at the top, with each moved tile set to fall into place.
     */
    private void dropTiles() {
        for (int col = 0; col < 8; ++col) {
            for (int row = 7; row >= 0; --row) {
                // Columns are scanned from the bottom up, so the lowest hole is filled first.
                if (this.board[row][col].type == -1) {
                    int delay = 4;
                    // Any hole locks input until update sees every tile land.
                    this.isProcessing = true;

                    // Each cell from the hole up to row 1 takes the type of the cell above; for a
                    // hole at row 5, rows 5 to 1 take the types of rows 4 to 0.
                    for (int cell = (row << 3) + col; cell / 8 > 0; cell -= 8) {
                        this.board[cell / 8][cell % 8].type = this.board[(cell - 8) / 8][(cell - 8) % 8].type;
                        // The landing y is the cell's own row position, for example row 5 with
                        // 16-pixel tiles lands at 80.
                        this.board[cell / 8][cell % 8].frame = cell / 8 * this.tileSize;
                        // Only tiles not already falling get a new upward kick; delay grows by 1
                        // per cell going up, so higher tiles are thrown a little harder.
                        if (!this.board[cell / 8][cell % 8].falling) {
                            this.board[cell / 8][cell % 8].dy = -delay;
                            ++delay;
                            this.board[cell / 8][cell % 8].falling = true;
                        }

                        // The tile starts at the y of the cell above it, so it appears to drop
                        // down one row.
                        this.board[cell / 8][cell % 8].y = this.board[(cell - 8) / 8][(cell - 8) % 8].y;
                    }

                    // -2 is never drawn, and checkMatches does not start runs from it, until the
                    // server's new type is written in.
                    this.board[0][col].type = -2;
                    this.board[0][col].frame = 0;
                    if (!this.board[0][col].falling) {
                        this.board[0][col].dy = -delay;
                        this.board[0][col].falling = true;
                        this.board[0][col].y = 0;
                    }

                    // The top tile starts 24 pixels higher than before, so it enters from above.
                    this.board[0][col].y -= 24;
                    // Cancels the loop's decrement so the same row is tested again, since the type
                    // moved into it may also be -1.
                    ++row;
                }
            }
        }

    }

    /**
     * The game is drawn first and super.paint after it, so the base screen's drawing sits on top.
     */
    @Override
    public final void paint(Graphics g) {
        this.paintGame(g);
        super.paint(g);
    }

    /**
     * Outside a match only the room is drawn; during a match it draws the score counters, cursor,
     * tiles, player bars, turn time and effects.
     */
    @Override
    public final void paintGame(Graphics g) {
        super.paintGame(g);
        // g.translate makes the tile and cursor drawing below use board-relative coordinates.
        if (!BaseScreen.playing) {
            paintRoom(g);
        } else {
            Game.resetClip(g);
            g.translate(this.boardX, this.boardY);

            // score effects
            if (ImageLoader.get((short) 876).id != -1) {
                // Counters for the local player are laid out from the left, 17 pixels apart; the
                // opponent's are mirrored from the right edge of the board.
                for (int i = 0; i < this.scoreEffects.size(); ++i) {
                    Tile effect = (Tile) this.scoreEffects.elementAt(i);
                    int effectX = i * 17 - this.tileSize / 2 + 8;
                    // frame holds the id of the player whose turn made the match, set in
                    // applyMatch.
                    if (effect.frame != HieuNguyen.player.id) {
                        effectX = (this.tileSize << 3) - i * 17
                                + this.tileSize / 2 - 8;
                    }

                    // Each tile type is a 16-pixel row of the counter image, selected by type <<
                    // 4.
                    int srcY = effect.type << 4;

                    int iconY = (this.tileSize << 3) + this.tileSize;
                    g.drawRegion(ImageLoader.get((short) 876).image, 0, srcY, 16, 16, 0, effectX, iconY,
                            3);
                    Game.smallFont.drawString(g, String.valueOf(effect.speed), effectX,
                            (this.tileSize << 3) + this.tileSize - Metrics.lineHeight / 2, 2);
                }
            }

            // cursor

            g.setClip(-this.tileSize / 2, -this.tileSize / 2,
                    (this.tileSize << 3) + this.tileSize,
                    (this.tileSize << 3) + this.tileSize);
            // Clip is the board plus half a tile on every side, so sliding and falling tiles are
            // cut off at the frame.
            ImageRef cursorImage;
            // On the local player's turn the cursor is hidden on one frame in ten, which makes it
            // blink.
            if (this.cursor >= 0
                    && this.board[this.cursor / 8][this.cursor % 8] != null
                    && (turnPlayerId != HieuNguyen.player.id || Game.frameCount
                            % 10 != 5) && (cursorImage = ImageLoader.get((short) (Game.canvasHeight > 250 ? 878
                                    : 879))).id != -1) {
                // The lower image row is shown on alternating three-frame phases while a cell is
                // selected, so a selection flickers.
                g.drawRegion(cursorImage.image,
                        0,
                        (this.dragFrom != -1 && Game.frameCount % 6 < 3 ? 1 : 0)
                                * this.tileSize, this.tileSize, this.tileSize,
                        0,
                        this.board[this.cursor / 8][this.cursor % 8].x,
                        this.board[this.cursor / 8][this.cursor % 8].y, 0);
            }

            // board tiles

            ImageRef tileImage = ImageLoader.get(
                    (short) (Game.canvasHeight > 250 ? 875 : 876));
            // The image is picked by the same canvas-height test as tileSize, so its rows match
            // tileDrawSize.
            if (tileImage.id != -1) {
                for (int row = 0; row < 8; ++row) {
                    for (int col = 0; col < 8; ++col) {
                        // Types below 0, meaning -1 cleared and -2 placeholder, are not drawn.
                        if (this.board[row][col] != null
                                && this.board[row][col].type >= 0) {
                            g.drawRegion(tileImage.image, 0,
                                    this.board[row][col].type
                                            * this.tileDrawSize,
                                    this.tileDrawSize, this.tileDrawSize,
                                    0, this.board[row][col].x,
                                    this.board[row][col].y, 0);
                        }
                    }
                }
            }

            // Clip is reset before the bars, which are drawn outside the board area.
            Game.resetClip(g);
            ImageRef bubbleImage;
            Player player;
            // Room drawing only happens on screens wider than 160 pixels.
            if (Game.width > 160) {
                this.paintRoom(g);
            }
            int hpOffset = 0;
            int mpOffset = 0;
            // Only the first two player slots are drawn, matching the two-player loops in update.
            for (int i = 0; i < 2; ++i) {
                player = (Player) BaseScreen.players.elementAt(i);
                // The bubble shows on the attacker during the pause, with a different image when
                // boosted, flipping between two frames every three frames.
                if (this.turnTimer != -1 && player.state == -1
                        && player.animation == 0
                        && (bubbleImage = ImageLoader.get(
                                (short) (this.boosted ? 882 : 881)))
                                .id != -1) {
                    g.drawRegion(bubbleImage.image, 0,
                            48 * Metrics.scale * (Game.frameCount
                                    % 6 < 3 ? 0 : 1),
                            48 * Metrics.scale, 48 * Metrics.scale,
                            0, player.x,
                            player.y - player.height / 2, 3);
                }

                int barX;
                int hpGainOffset;
                int mpGainOffset;
                int valueOffset;
                int align;
                int shieldIconX;
                int shieldTextX;
                // The local player's bar ends left of playerBarX and fills from the left, so its
                // offsets are 0.
                if (player.id == HieuNguyen.player.id) {
                    barX = this.playerBarX - (10 + 10 * Metrics.scale + this.barLength);
                    mpOffset = hpOffset = 0;
                    hpGainOffset = 0;
                    mpGainOffset = 0;
                    valueOffset = -2;
                    align = 1;
                    shieldIconX = this.barLength - 7;
                    shieldTextX = this.barLength - 16 * Metrics.scale;
                    if (Game.width > 160) {
                        Game.smallFont.drawString(g,
                                player.getName() + " "
                                        + Text.levelLabel(),
                                barX + this.barLength, player.y, 1);
                    }
                } else {
                    // The opponent's bar fills from the right; with barLength 40, hp 30 and maxHp
                    // 120 the fill is 10 pixels wide at offset 30.
                    barX = this.enemyBarX + 10 + 10 * Metrics.scale;
                    hpOffset += this.barLength - player.hp
                            * this.barLength / player.maxHp;
                    mpOffset += this.barLength - player.mp
                            * this.barLength / player.maxMp;
                    // The gain offset uses hp plus the pending delta, so the preview fill lines up
                    // with the bar's right edge.
                    hpGainOffset = this.barLength - (player.hp + player.hpDelta)
                            * this.barLength / player.maxHp;
                    mpGainOffset = this.barLength - (player.mp + player.mpDelta)
                            * this.barLength / player.maxMp;
                    valueOffset = this.barLength + 2;
                    align = 0;
                    shieldTextX = 16 * Metrics.scale;
                    shieldIconX = 8;
                    if (Game.width > 160) {
                        Game.smallFont.drawString(g,
                                player.getName() + " "
                                        + Text.levelLabel(),
                                barX, player.y, 0);
                    }
                }

                // HP and MP values are printed beside the bars, on the left for the local player
                // and on the right for the opponent.
                Game.smallFont.drawString(g, String.valueOf(player.hp), barX
                        + valueOffset,
                        player.y - (Metrics.lineHeight << 1) + 3 * Metrics.scale
                                - Metrics.lineHeight / 2,
                        align);
                Game.smallFont.drawString(g, String.valueOf(player.mp), barX
                        + valueOffset,
                        player.y - Metrics.lineHeight + 3 * Metrics.scale
                                - Metrics.lineHeight / 2,
                        align);
                // The shield icon and value show while shield is above 0; after a hit, shieldBlink
                // makes them flash on three-frame phases.
                if ((player.shield > 0 && player.shieldBlink <= 0)
                        || (player.shieldBlink > 0 && Game.frameCount
                                % 6 < 3)) {
                    ImageLoader.draw(g, 880,
                            barX
                                    + shieldIconX,
                            player.y - Metrics.lineHeight * 3, 3);
                    Game.smallFont.drawString(g,
                            String.valueOf(player.shield),
                            barX
                                    + shieldTextX,
                            player.y - Metrics.lineHeight * 3
                                    - Metrics.lineHeight / 2,
                            align);
                    // shieldBlink only counts down on frames where the icon is drawn.
                    if (player.shieldBlink > 0) {
                        player.shieldBlink--;
                    }
                }

                // Both bar backgrounds flash while HP is still catching up.
                if (player.hpDelta != 0
                        && Game.frameCount % 6 >= 3) {
                    g.setColor(1908254);
                } else {
                    g.setColor(0);
                }

                g.fillRect(
                        barX,
                        player.y - (Metrics.lineHeight << 1),
                        this.barLength,
                        6 * Metrics.scale);
                g.fillRect(barX, player.y - Metrics.lineHeight,
                        this.barLength,
                        6 * Metrics.scale);
                // While HP is rising, a preview of hp + hpDelta is drawn under the current HP
                // fill.
                if (player.hpDelta > 0) {
                    g.setColor(16583178);
                    g.fillRect(
                            barX
                                    + hpGainOffset,
                            player.y - 4
                                    - 10
                                    * Metrics.scale,
                            (player.hp
                                    + player.hpDelta)
                                    * this.barLength
                                    / player.maxHp,
                            6 * Metrics.scale);
                }

                // The HP fill also flashes while a change is pending.
                if (player.hpDelta != 0
                        && Game.frameCount % 6 >= 3) {
                    g.setColor(16734553);
                } else {
                    g.setColor(16711680);
                }

                // Fill width is hp * barLength / maxHp in integer pixels, so maxHp must not be 0.
                g.fillRect(
                        barX
                                + hpOffset,
                        player.y - (Metrics.lineHeight << 1),
                        player.hp * this.barLength
                                / player.maxHp,
                        6 * Metrics.scale);
                g.setColor(14137273);
                g.drawRect(
                        barX,
                        player.y - (Metrics.lineHeight << 1),
                        this.barLength,
                        6 * Metrics.scale);
                g.drawRect(
                        barX,
                        player.y - Metrics.lineHeight,
                        this.barLength,
                        6 * Metrics.scale);
                if (player.mpDelta > 0) {
                    g.setColor(3771903);
                    g.fillRect(
                            barX
                                    + mpGainOffset,
                            player.y - Metrics.lineHeight + 1,
                            (player.mp + player.mpDelta)
                                    * this.barLength
                                    / player.maxMp,
                            6 * Metrics.scale - 1);
                }

                // The MP fill flashes while MP is changing or the player is charged, and keeps its
                // base colour on the other phase.
                if (player.mpDelta == 0
                        && !player.charged
                        || Game.frameCount % 6 < 3) {
                    g.setColor(299247);
                } else {
                    g.setColor(6799871);
                }

                g.fillRect(
                        barX
                                + mpOffset,
                        player.y - Metrics.lineHeight + 1,
                        player.mp * this.barLength
                                / player.maxMp,
                        6 * Metrics.scale - 1);
            }

            // Clip is reset so the timer below the board is drawn in full.
            Game.resetClip(g);
            String timeText = "";
            // No time is shown when the deadline is 0, that is, after a timeout or before any
            // turn.
            if (BaseScreen.turnDeadline != 0L) {
                // currentTime is only refreshed in update; with 7.5 seconds left the quotient is
                // -7 and the text shows 7.
                long elapsed = (BaseScreen.currentTime - BaseScreen.turnDeadline) / 1000L;
                timeText = timeText + -elapsed;
            }

            Game.largeFont.drawString(g, timeText,
                    this.boardX + (this.tileSize << 3) / 2,
                    this.boardY + (this.tileSize << 3)
                            + Game.largeFont.getHeight() + 2, 2);
            // Effects are drawn last, on top of the board and bars.
            this.paintEffects(g);
        }
    }

    /**
     * Draws the board backdrop: a 10 by 10 checkerboard starting one tile above and left of the
     * board, clipped to a half-tile margin, then a double-line frame.
     */
    public final void paintBoard(Graphics g) {
        g.setClip(this.boardX - this.tileSize / 2,
                this.boardY - this.tileSize / 2,
                (this.tileSize << 3) + this.tileSize + 1,
                (this.tileSize << 3) + this.tileSize + 1);

        for (int col = 0; col < 10; ++col) {
            for (int row = 0; row < 10; ++row) {
                // Squares whose row and column have the same parity get one colour and the rest
                // get the other.
                if (row % 2 == col % 2) {
                    g.setColor(5197647);
                } else {
                    g.setColor(2697513);
                }

                // Drawing starts one tile outside the board so the half-tile margin inside the
                // clip is filled too.
                g.fillRect(this.boardX - this.tileSize + col
                        * this.tileSize, this.boardY + row
                        * this.tileSize - this.tileSize,
                        this.tileSize, this.tileSize);
            }
        }

        // Two rectangles one pixel apart give a two-pixel frame.
        g.setColor(0);
        g.drawRect(this.boardX - this.tileSize / 2, this.boardY
                - this.tileSize / 2, (this.tileSize << 3) + this.tileSize,
                (this.tileSize << 3) + this.tileSize);
        g.drawRect(this.boardX - this.tileSize / 2 + 1, this.boardY
                - this.tileSize / 2 + 1, (this.tileSize << 3)
                + this.tileSize - 2, (this.tileSize << 3)
                + this.tileSize - 2);
    }

    /**
     * Draws effects by kind: flashes as one image, falling particles from frame / 5 and homing
     * stars from frame / 2 + 1 of the sprite sheet.
     */
    private void paintEffects(Graphics g) {
        for (int i = 0; i < this.effects.size(); ++i) {
            Tile t = (Tile) this.effects.elementAt(i);
            // life above 0 marks a flash from spawnEffect or spawnBurst.
            if (t.life > 0) {
                ImageLoader.draw(g, 877,
                        t.x,
                        t.y, 3);
            } else {
                // Falling particles reach frame 19 at most, so frame / 5 stays within 0 to 3.
                if (t.falling) {
                    this.spriteSheet.drawFrame(t.frame
                            / 5, t.x,
                            t.y, 0, 3, g);
                } else if (t.speed >= 0) {
                    // Star frames 1 to 4 map to sprite frames 1 to 3.
                    this.spriteSheet.drawFrame(t.frame / 2
                            + 1, t.x, t.y,
                            0, 3, g);
                }

            }
        }
    }

    /**
     * Applies a server-confirmed move: flags positions as matched, clears every matched cell with
     * effects, drops tiles, writes the new types from results, then shows combo and message text
     * and starts the attack.
     */
    public final void applyMatch(byte[] positions, MoveResult[] results,
            byte multiplier, Vector messages) {

        // positions holds flat indices 0 to 63.
        for (int i = 0; i < positions.length; ++i) {
            this.board[positions[i] / 8][positions[i] % 8].matched = true;
            // Score counters are only kept on screens taller than 300 pixels.
            if (Game.height > 300) {
                boolean ok = false;
                // A type already counted gains 20 frames of life and one more in its count, so
                // only one counter per type is kept.
                for (int k = 0; k < scoreEffects.size(); k++) {
                    Tile tile = (Tile) scoreEffects.elementAt(k);
                    if (tile.type == this.board[positions[i] / 8][positions[i] % 8].type) {
                        tile.life += 20;
                        ok = true;
                        tile.speed++;
                        break;
                    }
                }
                // A new counter starts with 40 frames of life and a count of 1, owned by the
                // player whose turn it is.
                if (!ok) {
                    Tile effect = new Tile();
                    effect.type = this.board[positions[i] / 8][positions[i] % 8].type;
                    effect.life = 40;
                    effect.speed = 1;
                    effect.frame = this.turnPlayerId;
                    this.scoreEffects.addElement(effect);
                }
                
            }
        }

        // Every cell flagged as matched is cleared, including cells flagged earlier by
        // checkMatches.
        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 8; ++col) {
                if (this.board[row][col].matched) {
                    this.board[row][col].matched = false;
                    // The +12 offset aims the effect near the tile centre.
                    this.spawnEffect(
                            this.board[row][col].x + 12,
                            this.board[row][col].y + 12,
                            this.board[row][col].type);
                    this.board[row][col].type = -1;
                }
            }
        }

        // Drop runs before results are written, so each result position refers to the board after
        // shifting.
        this.dropTiles();

        // results overwrite the types of the given cells, replacing -2 placeholders with real
        // tiles.
        for (int i = 0; i < results.length; ++i) {
            this.board[results[i].position / 8][results[i].position % 8].type = results[i].type;
        }

        // Combo text only shows when the multiplier is above 1.
        if (multiplier > 1) {
            Game.addFloatingText("Combo x" + multiplier, Game.centerX, Game.centerY, 1, 20);
        }

        if (messages.size() > 0) {
            for (int i = 0; i < messages.size(); ++i) {
                Game.addFloatingText((String) messages.elementAt(i),
                        Game.centerX, Game.centerY + 2 * 20, 1, i * 30);
            }
        }

        // Each player whose id differs from turnPlayerId and has attack above 0 triggers an attack
        // by the turn player against its position.
        for (int i = 0; i < 2; ++i) {
            Player player = (Player) BaseScreen.players.elementAt(i);
            player.pose = 4;
            if (player.id != this.turnPlayerId && player.attack > 0) {
                Player attacker = BaseScreen.findPlayer(this.turnPlayerId);
                // An attacker already in state -1 is not sent again; it is still marked -1 so
                // update runs the attack sequence.
                if (attacker.state != -1) {
                    attacker.attackAt(player.x, player.y);
                }

                attacker.state = -1;
                // A shielded defender gets 20 frames of shield blinking.
                if (player.shield > 0) {
                    player.shieldBlink = 2 * 10;
                }
            }
        }

        // Keys pressed during the update are dropped so they do not act on the changed board.
        Game.clearKeys();
    }

    /**
     * Starts the next turn unless the game has ended: clears the selection, restarts the deadline
     * and either offers the local player a move or locks the controls for the opponent.
     */
    public final void startTurn(int playerId) {
        if (!this.gameOver) {
            this.dragFrom = -1;
            // The deadline is now plus turnSeconds seconds, the same rule as in startGame.
            BaseScreen.turnDeadline = System.currentTimeMillis()
                    + BaseScreen.turnSeconds * 1000;
            turnPlayerId = playerId;
            this.hintPending = false;
            // A turn with no possible move is reported at once, without waiting for the timeout.
            if (playerId == HieuNguyen.player.id) {
                if (hasMatchAvailable()) {
                    rightCommand = quitCommand;
                    leftCommand = selectCommand;
                } else {
                    // Without a move, no soft keys are set here, so the local player cannot act on
                    // this turn.
                    NetworkClient.getInstance().sendNoMove();
                }

            } else {
                // waitingReset is cleared on the opponent's turn, so checkMatches does not act on
                // it then.
                this.waitingReset = false;
                leftCommand = null;
                rightCommand = null;
            }

        }
    }

    /**
     * Leaves the match: stops play, hides the dialog and resets every player in the list, not only
     * the first two.
     */
    @Override
    public final void onExit() {
        super.onExit();
        BaseScreen.playing = false;
        this.gameOver = false;
        Dialog.getInstance().hide();
        this.lastTarget = -1;

        for (int i = 0; i < BaseScreen.players.size(); ++i) {
            Player p = (Player) BaseScreen.players.elementAt(i);
            p.reset();
            p.pose = 4;

        }
    }

    /**
     * Shows the end-of-game dialog with one line per string in message and puts the screen into
     * the finished state, so that startTurn is ignored from then on.
     */
    public final void showDialog(Vector message) {
        Dialog window = Dialog.getInstance();
        // The title is empty, so titleWidth ends at its minimum of 50 + 20 * Metrics.scale.
        window.title = "";
        window.titleWidth = Game.normalFont
                .stringWidth(window.title) + 20 * Metrics.scale;
        if (window.titleWidth < 50 + 20 * Metrics.scale) {
            window.titleWidth = 50 + 20 * Metrics.scale;
        }

        window.lines = message;
        // Height is one row per line plus both margins, 10 pixels and a button: with three lines,
        // rowHeight 15 and margin 5 that is 45 + 10 + 10 plus the button height.
        window.height = window.lines.size() * Metrics.rowHeight
                + (Metrics.margin << 1) + 10
                + FontMetrics.buttonHeight;
        window.width = 0;

        String line;
        // Width fits the widest line plus 20 pixels.
        for (int i = 0; i < window.lines.size(); ++i) {
            line = (String) window.lines.elementAt(i);
            if (Game.normalFont.stringWidth(line) + 20 > window.width) {
                window.width = Game.normalFont.stringWidth(line) + 20;
            }
        }

        // Width is at least 176, and at least 240 * Metrics.scale on screens 240 or more pixels
        // wide.
        if (window.width < 176) {
            window.width = 176;
        }

        if (Game.width >= 240 && window.width < 240 * Metrics.scale) {
            window.width = 240 * Metrics.scale;
        }

        // The dialog is centred horizontally and sits 10 pixels above the soft-key area.
        window.x = (Game.width - window.width) / 2;
        window.y = Game.height - Game.softkeyHeight
                - window.height - 10;
        // The dialog's close command targets this screen, while the screen's own left command
        // becomes closedCommand.
        Dialog.getInstance().leftCommand = new ScreenState(Text.closeLabel, -1, this);
        leftCommand = BaseScreen.closedCommand;
        rightCommand = null;
        // -1 matches no player, so no one has the turn after the game ends.
        turnPlayerId = -1;
        BaseScreen.refreshCommands();
        centerCommand = null;
        this.gameOver = true;
    }

    /**
     * Replaces tile types from an 8 by 8 array and keeps each tile's position and animation; the
     * board must already be built.
     */
    public final void loadBoard(byte[][] tiles) {
        for (int row = 7; row >= 0; --row) {
            for (int col = 7; col >= 0; --col) {
                this.board[row][col].type = tiles[row][col];
            }
        }
    }

    /**
     * Effect frames drawn by paintEffects, loaded in the constructor.
     */
    private SpriteSheet spriteSheet;
    /**
     * Pixel height of one tile row in the tile image, kept in step with tileSize by updateLayout.
     */
    private byte tileDrawSize;
    /**
     * Flat index 0 to 63 of the cell under the cursor.
     */
    int cursor = 0;
    /**
     * Player id checked when an attack sequence ends; startGame and onExit reset it to -1.
     */
    public int lastTarget = -1;
    /**
     * Set by showDialog; while true, startTurn does nothing.
     */
    boolean gameOver = false;
    /**
     * Lengthens the attack pause to 30 frames and switches the bubble image; update clears it when
     * the attacker returns.
     */
    public boolean boosted = false;
    /**
     * Set by startGame on the local player's first turn and cleared at the end of the first
     * settle.
     */
    boolean pendingTurn = false;
    /**
     * Paired index by index with moveRowOffsets; each of the 16 entries gives two cells that
     * hasMatchAvailable compares with the current one.
     */
    private int[][] moveColOffsets = new int[][]{{1, -2}, {1, -1}, {1, -1},
        {1, 3}, {1, 2}, {1, 2}, {0, 0}, {0, -1}, {0, 1}, {0, 0}, {0, -1},
        {0, 1}, {-1, 1}, {-1, 1}, {-1, -1}, {1, 1}};
    private int[][] moveRowOffsets = new int[][]{{0, 0}, {0, -1},
        {0, 1}, {0, 0}, {0, -1}, {0, 1}, {1, 3}, {1, 2}, {1, 2},
        {1, -2}, {1, -1}, {1, -1}, {-1, -1}, {1, 1}, {-1, 1}, {-1, 1}};
    /**
     * Paired index by index with runRowOffsets for the six three-in-a-row patterns used by
     * canMatchAt.
     */
    private int[][] runColOffsets = new int[][]{{-1, -2}, {0, 0},
        {1, 2}, {0, 0}, {-1, 1}, {0, 0}};
    private int[][] runRowOffsets = new int[][]{{0, 0}, {-1, -2},
        {0, 0}, {1, 2}, {0, 0}, {-1, 1}};
    /**
     * True from a pointer press on the board until a swap starts or the pointer is released.
     */
    private boolean dragging = false;
    /**
     * Bar width in pixels, 40 * Metrics.scale, used both by the bars and by the targets of
     * effects.
     */
    private int barLength;
    /**
     * One counter per tile type: type is the tile type, life is frames left, speed is the count
     * shown and frame is the scoring player's id.
     */
    private Vector scoreEffects = new Vector();
    /**
     * Read by checkMatches: when no match is found and it is set, it is cleared and the game is
     * abandoned.
     */
    boolean waitingReset = false;
    /**
     * When set, the first settle of a local turn after pendingTurn is gone runs checkMatches;
     * startTurn clears it.
     */
    boolean hintPending = false;
}
