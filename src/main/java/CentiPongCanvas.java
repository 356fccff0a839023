/*
 * Runs a single-screen paddle game on a MIDP canvas. Its own thread steps a state machine about
 * every 45 ms and asks for a repaint after each step. Every game object lives in one of 150 slots
 * kept in parallel arrays, and the slot's state code says what it is: free, a marching piece, a
 * bouncing piece, the ball or a stationary block. The title state waits for a fresh fire press,
 * round setup fills the slots, and play moves, collides and scores them until a loss or a cleared
 * wave. paint draws everything scaled from a 240 by 320 logical field, and it also advances the
 * game-over countdown that saves the high score to a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class CentiPongCanvas extends Canvas implements Runnable {
                    
    /**
     * Held-key flags indexed by game action plus 50, so the fire, left and right actions (8, 2 and
     * 5) land at 58, 52 and 55.
     */
    public boolean[] keys;
    public Random random;
    /**
     * Images indexed by state code, so each used slot is drawn with the image matching its state;
     * the paddle uses index 20 plus paddleImage.
     */
    private Image images[];
    private Image titleImage;
    private int imageCount;
    /**
     * Best score, loaded from the record store at construction and saved when a finished game
     * beats it.
     */
    private int highScore;
    private int paddleX;
    private int paddleVel;
    private int paddleImage;
    /**
     * Logical y of the paddle's top in the 240 by 320 field; paddle hits, the serve position and
     * the loss line are all measured from it.
     */
    private int playY;
    /**
     * State read by run: 1 is the title screen, 5 sets up a round once, and 10 plays; paint sets
     * it back to 1 when the game-over countdown ends.
     */
    private int state;
    private long frameTime;
    private long prevFrameTime;
    /**
     * Frames left before the ball leaves the paddle; while above zero, the ball follows the paddle
     * and bouncing pieces stay still.
     */
    public int serveTimer;
    public int lost;
    /**
     * Zero while playing; set to 1 on a loss, then counted up once per paint until 60, when the
     * game returns to the title.
     */
    public int gameOverTimer;
    private int level;
    /**
     * Set to 1 while fire stays held after a press was used, so one press starts only one round or
     * one serve; cleared once fire is released.
     */
    public int fireHeld;
    /**
     * Counts play frames; when it passes 240 a block is placed and the count restarts at zero, so
     * a block appears every 241 frames if a slot is free.
     */
    public int spawnTimer;
    public int fps;
    public int avgFps;
    /**
     * Sliding window of the last 60 per-step rates, oldest at index 0, averaged into avgFps.
     */
    public int[] fpsSamples;
    public long frameDelta;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Canvas size divided by the logical 240 by 320 field; every logical coordinate is multiplied
     * by these before drawing.
     */
    private float scaleX;
    private float scaleY;
    private int[] segX;
    private int[] segVelX;
    private int[] segY;
    private int[] segVelY;
    /**
     * Per-slot kind and hit count: -1 free, 0, 5, 10 and 15 marching pieces, the other values from
     * 1 to 19 bouncing pieces, 20 the ball, and 30 to 41 blocks whose value rises with each hit.
     */
    private int[] segState;
    /**
     * Frames during which a slot ignores further collisions, so two overlapping pieces do not keep
     * hitting each other on the following frames.
     */
    private int[] hitCooldown;
    private int score;
    public int ballCount;
    public int liveSegments;
    public int mushroomCount;
    /**
     * Result of the last findFreeSlot call; callers test the return value and then write through
     * this field.
     */
    private int freeSlot;
    /**
     * Time in milliseconds when the next step is due; run steps once the clock passes this minus
     * 5.
     */
    private long nextFrameTime;
    
    
    /**
     * Clears every slot to free with no motion, loads the saved high score and the images, and
     * starts the game thread last, so run never sees unset arrays; play begins on the title
     * screen.
     */
    public CentiPongCanvas(GameCore gameCore) {
        random = new Random();
        keys = new boolean[250];
        paddleImage = 3;
        paddleX = 120;
        paddleVel = 0;
        nextFrameTime = System.currentTimeMillis() + 5;
        state = 1;
        highScore = 0;
        loadHighScore();
        images = new Image[50];
        segX = new int[150];
        segY = new int[150];
        segState = new int[150];
        segVelX = new int[150];
        segVelY = new int[150];
        hitCooldown = new int[150];
        for (int i = 0; i < 150; i++) {
            segX[i] = 0;
            segY[i] = 0;
            segState[i] = -1;
            segVelX[i] = 0;
            segVelY[i] = 0;
            hitCooldown[i] = 0;
        }
        fpsSamples = new int[60];
        for (int i = 0; i < 250; i++) {
            keys[i] = false;
        }
        level = 1;
        score = 0;
        // Number of numbered images loaded, and also the bound on which state codes paint will
        // draw.
        imageCount = 42;
        playY = 300;
        loadImages();      
        new Thread(this).start();
    }
    
    /**
     * Loads the title image and images 0 to imageCount-1 from numbered resource files; a file that
     * fails to load is reported on the console and its entry stays null.
     */
    private void loadImages() {
        try {
            titleImage = Image.createImage("/res/jnk.png");
        }
        catch (Exception e) {
            System.out.println(e.toString());
        }
        
        for (int i = 0; i < imageCount; i++) {
            try {
                images[i] = Image.createImage("/res/" + i + ".png");
            } catch (Exception e) {
            
                System.out.println(e.toString());
            }
        }
    }
    
    /**
     * Recounts the slots by kind for this frame: the ball (state 20), bouncing pieces (1 to 19
     * except multiples of 5) and marching pieces (0, 5, 10 and 15). Free slots and blocks are not
     * counted.
     */
    private void countSegments() {
        ballCount = 0;
        liveSegments = 0;
        mushroomCount = 0;
        for (int i = 0; i < 150; i++) {
            if (segState[i] == 20) {
                ballCount++;
            }
            if (segState[i] > 0 && segState[i] < 20 && segState[i] != 0 && segState[i] != 5 && segState[i] != 10 && segState[i] != 15) {
                liveSegments++;
            }
            if (segState[i] == 0 || segState[i] == 5 || segState[i] == 10 || segState[i] == 15) {
                mushroomCount++;
            }
        }
    }
    
    /**
     * Scans all 150 slots without stopping early, so it returns the highest-numbered free slot, or
     * -1 when every slot is used; the index is also left in freeSlot.
     */
    private int findFreeSlot() {
        freeSlot = -1;
        for (int i = 0; i < 150; i++) {
            if (segState[i] == -1) {
                freeSlot = i;
            }
        }
        return freeSlot;
    }
    
    private static int abs(int a) {
        if (a < 0) return -a;
        else return a;
    }
    
    /**
     * Runs every frame on the title screen: it moves the paddle off the left edge, empties all
     * slots and resets score, level and timers, so a new game always starts at level 1 with score
     * 0.
     */
    private void initTitle() {
        paddleX = -100;
        for (int i = 0; i < 150; i++) segState[i] = -1;
        
        // Only a press seen while fireHeld is 0 starts a round, so a fire key still held from an
        // earlier action does not skip the title.
        if (keys[58] && fireHeld == 0) {
            fireHeld = 1;
            state = 5;
        }
        
        if (!keys[58]) fireHeld = 0;
        score = 0;
        level = 1;
        gameOverTimer = 0;
        lost = 0;
        spawnTimer = 0;
    }
    
    /**
     * Runs once per round: it keeps any ball, clears every other slot, adds a ball if none exists,
     * places five blocks and ten marching pieces, then switches to play.
     */
    private void startRound() {

        // 240 frames of serve, about 11 seconds at the 45 ms step, unless fire is pressed sooner.
        serveTimer = 240;
        // Treats fire as already held, so the press that started the round does not also serve the
        // ball at once.
        fireHeld = 1;
        countSegments();
        lost = 0;
        gameOverTimer = 0;
        
        for (int i = 0; i < 150; i++) {
            if (segState[i] != 20) {  
                segState[i] = -1;
            }
        }               
        
        if (ballCount == 0) {
            if (findFreeSlot() > -1) {
               segX[freeSlot] = 120;
               segY[freeSlot] = 240;
               // Horizontal speed is 2, 4 or 6; during the serve the ball is placed on the paddle
               // each frame anyway.
               segVelX[freeSlot] = (random.nextInt(3)+1)*2;
               segVelY[freeSlot] = -6;
               segState[freeSlot] = 20;
            }
        }        
        
        for (int i = 0; i < 5; i++) {
            if (findFreeSlot() > -1) {
               // Grid position in multiples of 8 from 0 to 232 on both axes; the state is 30, 34
               // or 38, and each of these takes four hits before removal.
               segX[freeSlot] = random.nextInt(30)*8;
               segY[freeSlot] = random.nextInt(30)*8;
               segState[freeSlot] = random.nextInt(3)*4+30;
            }
        }
        
        for (int i = 0; i < 10; i++) {
            if (findFreeSlot() > -1) {                 
                // Ten pieces start just above the field at x 0 to 54 moving left, so each reaches
                // the left wall, turns and drops 8 into view; the state is 0, 5, 10 or 15.
                segX[freeSlot] = i*6;
                segY[freeSlot] = -8;
                segState[freeSlot] = random.nextInt(4)*5;                                                               
                segVelX[freeSlot] = -2;                                        
            }                             
        }
        
        state = 10;
        paddleX = 120;
    }    
    
    /**
     * Steps one play frame: it turns the left and right keys into paddle speed, spawns blocks,
     * counts down the serve, checks for a loss or a cleared wave, then moves and collides every
     * slot.
     */
    private void updateGame() {
                
        countSegments();
        //**************************************
        // move paddle
        //**************************************
                
        if (keys[52]) {
            // Each held frame adds 2 to the speed in that direction; on release the speed falls by
            // 3 per frame below.
            paddleVel -= 2;
        }       
                        
        if (keys[55]) {
            paddleVel += 2;
        } 
                       
        spawnTimer++;
        if (spawnTimer > 240) {            
            if (findFreeSlot() > -1) {
               segX[freeSlot] = random.nextInt(30)*8;
               segY[freeSlot] = random.nextInt(30)*8;
               segState[freeSlot] = random.nextInt(3)*4+30;
            } 
            spawnTimer = 0;
        }
                
        //**************************************
        // cool down serve timer
        //**************************************
        if (serveTimer > 0) {
            serveTimer--;
            // A fresh fire press ends the serve at once; fire must be released first because
            // startRound set fireHeld.
            if (!keys[58]) fireHeld = 0;
            if (keys[58] && fireHeld == 0) {
                fireHeld = 1;
                serveTimer = 0;
            }
            
            
        }
        //**************************************
        // decelerate the paddle
        //**************************************
        if (!keys[52] && paddleVel < 0) {
            paddleVel += 3;            
        }
        if (!keys[55] && paddleVel > 0) {
            paddleVel -= 3;
        }
        // Speeds from -2 to 2 snap to zero when neither key is held. Example: a speed of 4 on
        // release drops to 1 and then snaps to 0 in the same frame.
        if (!keys[52] && !keys[55] && paddleVel > -3 && paddleVel < 3) {
            paddleVel = 0;
        }
        // Speed is capped at 16 logical pixels per frame in each direction.
        if (paddleVel > 16) paddleVel = 16;
        if (paddleVel < -16) paddleVel = -16;
        
        
        //**************************************
        // Check if the player is dead
        //**************************************
        if (liveSegments == 0 && ballCount == 0 && serveTimer == 0 && gameOverTimer == 0) {
            lost = 1;
            gameOverTimer = 1;
        }
        
        //**************************************
        // Check if the player beat a level
        //**************************************
        if (mushroomCount == 0 && serveTimer == 0 && gameOverTimer == 0) {
            // No marching pieces left after the serve: the level rises and 4 to 11 new marching
            // pieces enter from the top left, set up as in startRound.
            level++;
            int num = random.nextInt(8)+4;
            
            for (int i = 0; i < num; i++) {
                if (findFreeSlot() > -1) {
                    segX[freeSlot] = i*6;
                    segY[freeSlot] = -8;
                    segState[freeSlot] = random.nextInt(4)*5;                                                               
                    segVelX[freeSlot] = -2;                                        
                }     
            }
        }
        
        //**************************************
        // Update the player
        //**************************************
        paddleX += paddleVel;
        // Keeps paddleX between 8 and 232 of the 240-wide field.
        if (paddleX < 8) paddleX = 8;
        if (paddleX > 232) paddleX = 232;
          
    
        
        //**************************************
        // Go thru each segment and move them
        //**************************************
        for (int i = 0; i < 150; i++) {
                       
            // Blocks never move, so their cooldown is counted down here; moving and marching slots
            // count theirs down in their own branches.
            if (segState[i] > 21 && hitCooldown[i] > 0) hitCooldown[i]--;
            
            //**************************************
            // Move the centipedes in the game
            //**************************************
            if (segState[i] > -1 && segState[i] < 21 && segState[i] != 0 && segState[i] != 5 && segState[i] != 10 && segState[i] != 15 && serveTimer == 0) {
                // The ball and bouncing pieces move only after the serve; the ball is included
                // because its state 20 is below 21.
                segX[i] += segVelX[i];
                segY[i] += segVelY[i];
            
                // A zero velocity component is set to -1, 0 or 1 at random, so a piece does not
                // stay locked to one axis.
                if (segVelX[i] == 0) segVelX[i] += random.nextInt(3)-1;
                if (segVelY[i] == 0) segVelY[i] += random.nextInt(3)-1;
            
                // Side walls clamp x to the range 0 to 232 and turn the horizontal velocity
                // inward.
                if (segX[i] > 232) {
                    segX[i] = 232;
                    segVelX[i] = -abs(segVelX[i]);
                }            
                 
              
                if (segX[i] < 0) {
                    segX[i] = 0;
                    segVelX[i] = abs(segVelX[i]);
                }
            
                // The top wall sends the piece back down at 8 to 13 per frame; there is no bottom
                // wall, so a missed piece falls out.
                if (segY[i] < 0) {
                    segY[i] = 0;
                    segVelY[i] = random.nextInt(6)+8;                  
                }
            
                //**************************************
                // Have each centipede collide with the paddle
                //**************************************
                if (segY[i] > playY-8 && segY[i] < playY+12) {

                    // A hit needs y strictly between playY-8 and playY+12 and the piece's center
                    // (x+4) within 21 of paddleX; the piece is set to rest on the paddle and sent
                    // up at 8 to 13.
                    if (abs((segX[i]+4) - paddleX) < 22) {
                        segY[i] = playY-8;
                        segVelY[i] = -(random.nextInt(6)+8);
                        // The rebound angle depends on where the piece struck: a center of 104
                        // against paddleX 110 gives (104-110)/3 = -2, so it goes left; near the
                        // edge of the zone it reaches about ±7.
                        segVelX[i] = ((segX[i]+4)-paddleX)/3; 
                        score += 5;
                    
                        // Each paddle bounce of a bouncing piece raises its state by one and adds
                        // a bonus by stage; the ball at 20 is excluded. Example: a piece at state
                        // 1 earns 5 going to 2, 10 going to 3, 25 going to 4, and 100 going to 5.
                        if (segState[i] < 20) {
                            segState[i]++;
                        
                            if (segState[i] == 2 || segState[i] == 7 ||  segState[i] == 12 ||  segState[i] == 17) {

                                score +=0;                                
                            }
                        
                            if (segState[i] == 3 || segState[i] == 8 ||  segState[i] == 13 ||  segState[i] == 18) {

                                score +=5;                                
                            }
                                               
                            if (segState[i] == 4 || segState[i] == 9 ||  segState[i] == 14 ||  segState[i] == 19) {

                                score +=20;
                                
                            }
                                                 
                            // Reaching the next multiple of 5 frees the slot, so a piece that
                            // starts at 1 is removed on its fourth paddle bounce.
                            if (segState[i] == 5 || segState[i] == 10 ||  segState[i] == 15 ||  segState[i] == 20) {
                                segState[i] = -1;
                                            
                                score +=95;
                            }
                        }
                    
                    }
                }
            
                // Anything that falls past the bottom of the 320-high field frees its slot, the
                // ball included.
                if (segY[i] > 320) {
                    segState[i] = -1;
                }
           
                // Checks this moving piece against every other used slot; overlap means centers
                // closer than 10 on both axes, and slots above the top edge (y below 0) are
                // skipped.
                for (int j = 0; j < 150; j++) {   
                    if (segState[j] > -1 && j != i) {
                        if (abs((segX[j]+4) - (segX[i]+4)) < 10 && abs((segY[j]+4) - (segY[i]+4)) < 10 && segY[j] > -1) {
                            // A marching piece struck by a moving piece becomes a bouncing piece:
                            // its state rises by one, it takes the striker's velocity plus -2 to 2
                            // on each axis and an 8-frame cooldown, and the striker reverses.
                            if (hitCooldown[i] == 0) {                                                                                                                                                        
                                if (segState[j] == 0 || segState[j] == 5 || segState[j] == 10 || segState[j] == 15) {
                                    hitCooldown[j] = 8; 
                                    segVelX[j] = segVelX[i]+random.nextInt(5)-2;
                                    segVelY[j] = segVelY[i]+random.nextInt(5)-2;
                                    segVelX[i] = -segVelX[i];
                                    segVelY[i] = -segVelY[i];
                                    segState[j]++;
                                    score += 5;
                                }
                            }
                            
                            // A block hit raises the block's state and reverses the striker; 34,
                            // 38 and 42 are the fourth hit for blocks that started at 30, 34 and
                            // 38, and that hit removes the block for 25 more points.
                            if (segState[j] > 27 && hitCooldown[j] == 0) {
                                hitCooldown[j] = 8;                                  
                                segVelX[i] = -segVelX[i];
                                segVelY[i] = -segVelY[i];
                                segState[j]++;
                                score += 5;
                                if (segState[j] == 34 || segState[j] == 38 || segState[j] == 42) {
                                    segState[j] = -1;
                                    score += 25;
                                }
                                
                            }                           
                        }
                    }                                        
                }                            
                // The moving piece's own cooldown runs down once per frame here.
                if (hitCooldown[i] > 0) hitCooldown[i]--;            
            }
            
            //**************************************
            // Keep the ball on the paddle while serving
            //**************************************
            if (segState[i] == 20 && serveTimer > 0) {
                // While serving, the ball sits on the paddle and its velocity is reset each frame
                // to 4 right and 8 up, so it launches with that velocity when the serve ends.
                segX[i] = paddleX;
                segY[i] = playY-8;
                segVelX[i] = 4;
                segVelY[i] = -8;
            }
            
            //**************************************
            // Take care of the mushroom segments
            //**************************************
            if (segState[i] == 0 || segState[i] == 5 || segState[i] == 10 || segState[i] == 15) {
                
                // Marching pieces move only sideways; at either wall they turn and drop 8, and
                // they keep moving during the serve.
                segX[i] += segVelX[i];

                if (segX[i] > 232) {
                    segX[i] = 232;
                    segVelX[i] = -2;
                    segY[i] += 8;
                }
              
                if (segX[i] < 0) {
                    segX[i] = 0;
                    segVelX[i] = 2;
                    segY[i] += 8;
                }
                
                if (hitCooldown[i] > 0) hitCooldown[i]--;
                
                // A marching piece that reaches the paddle's row ends the game.
                if (segY[i] > playY-1 && gameOverTimer == 0) {
                    lost = 1;
                    gameOverTimer = 1;    
                }
             
            }
            
        }
    }
             
    
       
    /**
     * Draws one frame scaled from the 240 by 320 logical field: background, paddle, each slot with
     * its state's image, then level and score during play or the title text.
     */
    public final void paint(Graphics g) {
        
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        scaleX = (float)(canvasWidth / 240.0);
        scaleY = (float)(canvasHeight / 320.0);
        
        g.setColor(0, 40, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // The paddle image is drawn 32 to the left of paddleX, while hits are measured from
        // paddleX itself.
        g.drawImage(images[20+paddleImage], (int)((paddleX-32)*scaleX), (int)(playY*scaleY), Graphics.TOP | Graphics.LEFT);
        
        //**************************************
        // draw the centipede and mushroom segments
        //**************************************
        g.setColor(80,255,80);
        for (int i = 0; i < 150; i++) {
            // Only states below imageCount have images, so free slots at -1 are never drawn.
            if (segState[i] > -1 && segState[i] < imageCount) {
                g.drawImage(images[segState[i]], (int)(segX[i]*scaleX), (int)(segY[i]*scaleY), Graphics.TOP | Graphics.LEFT);
            }
        }
        
        if (state > 1) {
            g.drawString(""+level, 1, (int)(300*scaleY), Graphics.TOP | Graphics.LEFT);
            g.drawString(""+score, (int)(239*scaleX), (int)(300*scaleY), Graphics.TOP | Graphics.RIGHT);
            // The countdown advances here, once per repaint, not in updateGame; when it goes from
            // 1 to 60 the game returns to the title and a better score is saved.
            if (gameOverTimer > 0) {
                if (lost == 1) { 
                    g.setColor(255,0,0);
                    g.drawString("GAME OVER", (int)(120*scaleX), (int)(160*scaleY), Graphics.HCENTER | Graphics.TOP);
                }
                gameOverTimer++;
                if (gameOverTimer == 60) {
                    state = 1;
                    gameOverTimer = 0;
                    lost = 0;
                    
                    if (score > highScore) {
                        highScore = score;
                        saveHighScore();
                    }
                }
            }
        }
        
        // Title text, the high score and the title image, drawn over the field that initTitle has
        // emptied.
        if (state == 1) { 
            
            g.setColor(0,255,0);
            g.drawString("CENTIPONG", (int)(120*scaleX), (int)(100*scaleY), Graphics.HCENTER | Graphics.TOP);    
            g.setColor(0,255,255);
            g.drawString("Jr", (int)(160*scaleX), (int)(114*scaleY), Graphics.HCENTER | Graphics.TOP);           
            g.setColor(255, 0, 0);
            g.drawString("Highscore", (int)(120*scaleX), (int)(160*scaleY), Graphics.HCENTER | Graphics.TOP);            
            g.setColor(255,255, 0);
            g.drawString(""+highScore, (int)(160*scaleX), (int)(178*scaleY), Graphics.HCENTER | Graphics.TOP);                               
            g.drawImage(titleImage, (int)(239*scaleX), (int)(298*scaleY), Graphics.BOTTOM | Graphics.RIGHT);
            g.setColor(255,255,0);
            g.drawString("Created by Pixelwright", (int)(239*scaleX), (int)(300*scaleY), Graphics.TOP | Graphics.RIGHT);
        }
    }
    
        
    /**
     * Maps the key to its game action and marks it held; actions outside -49 to 199 are ignored,
     * so the index stays within the 250 flags.
     */
    public final void keyPressed(int keyCode) {
                
        int action;
        
        action = getGameAction(keyCode);
        
        if (action > -50 && action < 200) {
          keys[action + 50] = true;
        }
      
    }
    
    /**
     * Clears the held flag for the same mapped action.
     */
    public final void keyReleased(int keyCode) {
        
        int action;
        
        action = getGameAction(keyCode);
        
        if (action > -50 && action < 200) {
          keys[action + 50] = false;
        }
                  
    }
    
    /**
     * Polls the clock about every millisecond and, when a step is due, runs the handler for the
     * current state and requests a repaint. Steps are 45 ms apart, about 22 per second; if the
     * loop falls behind, the next step is set 20 ms ahead rather than catching up in a burst.
     */
    public final void run() {  
   
        while(true) {
            if (System.currentTimeMillis() > nextFrameTime - 5) {
                switch (state) {
                    case 1: initTitle();
                            break;
                    case 5: startRound();
                            break;
                    case 10: updateGame();
                            break;
                }
                
                repaint();
                nextFrameTime += 45;
                
                if (nextFrameTime < System.currentTimeMillis() + 20) {
                    nextFrameTime = System.currentTimeMillis() + 20;
                }                
                
                prevFrameTime = frameTime;
                frameTime = System.currentTimeMillis();
                
                frameDelta = frameTime - prevFrameTime;
                
                // Keeps the divisor at least 1; a 45 ms step gives 1000/45 = 22.
                if (frameDelta < 1) frameDelta = 1;
                
                fps = (int)(1000 / frameDelta);
                
                avgFps = 0;
                
                // Adds the 59 older samples while shifting each one down, then appends the new
                // rate and divides by 60, so for the first 60 steps the starting zeros pull the
                // average down.
                for (int i = 0; i < 60-1; i++) {
                    avgFps += fpsSamples[i];
                    fpsSamples[i] = fpsSamples[i+1];
                }
                
                fpsSamples[59] = fps;
                avgFps += fps;
                avgFps = avgFps/60;
               }
             try {
                Thread.sleep(1);
             }
             catch (Exception e) {
                
             } 
            
        }   
    }

    /**
     * Stores the high score as record 1, creating the store if needed and adding the record on the
     * first save; a store error drops the save without notice.
     */
    private void saveHighScore() {
        try {
            RecordStore rms = RecordStore.openRecordStore("jnkcentijr", true);
            byte[] recordData = encodeHighScore();
        
            if (rms.getNumRecords() != 0) {
                rms.setRecord(1, recordData, 0, recordData.length);
            }
            else {
                rms.addRecord(recordData, 0, recordData.length);
            }
        
            rms.closeRecordStore();
        } catch (RecordStoreException e) {
            return;
        }
    }
    
    /**
     * Encodes the high score as a 4-byte big-endian int using DataOutputStream.
     */
    private byte[] encodeHighScore() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(highScore);
            dos.flush();
        } catch (IOException e) {
            
        }
        
        return baos.toByteArray();
    }
    
    /**
     * Reads record 1 when the store holds any record; if nothing is stored or the store fails,
     * highScore keeps its current value.
     */
    private void loadHighScore() {
        try {
            RecordStore rms = RecordStore.openRecordStore("jnkcentijr", true);
        
            if (rms.getNumRecords() != 0) {        
                byte[] recordData = rms.getRecord(1);
                readHighScore(recordData); 
            }
        
            rms.closeRecordStore();
        } catch (RecordStoreException e) {
            return;
        }
    }
    
    /**
     * Decodes the first 4 bytes as an int; a record shorter than that leaves highScore unchanged.
     */
    private void readHighScore(byte[] data) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
    
        try {
            highScore = dis.readInt();
            dis.close();
        } catch (IOException e) {
            
        }
    }       
    
}
