/*
 * A one-button table tennis match, driven frame by frame through a numbered state machine in tick
 * and drawn by paint from the same state. Ball position and speed are kept in fixed point, 1024
 * units to a pixel, with velocities per second scaled by each frame's time. The player's timing
 * against the bat line decides a return, a good return or a lost point, and the computer returns
 * by chance. Points, serve order and the match end follow table tennis counting. Results feed
 * SportEvent's round and record handling. Hiding the screen or one key saves the current state and
 * opens a pause menu that restores it.
 */
import javax.microedition.lcdui.Graphics;

// Event 3: a table tennis match against the computer, played with one button.
// The table is seen from above, the player's bat at the bottom. The ball comes to
// the bat and fire pressed as it arrives returns it; too early or too late loses
// the point. First to 11 points with a lead of 2 wins the match.
// States: 0 load, 1 build, 2 wipe, 9 board (before and after the match), 3 serve,
// 4 rally, 5 point scored, 80 play again, 90 next round, 100 medal, 200 pause, 999 exit.
public final class TableTennisScreen extends SportEvent {

   /**
    * Copies of lastState, nextState and stateChanged taken by onHide, written back when the pause
    * menu is left.
    */
   private int savedState;
   private int savedNextState;
   private boolean savedStateChanged;
   /**
    * Set when leaving the pause menu so that one whole tick is skipped before play resumes.
    */
   private boolean skipNext;
   private boolean playAgain;
   private boolean matchDone;
   private boolean won;
   private int round;
   /**
    * Percentage chance that the computer returns the ball, set per round by newMatch.
    */
   private int cpuChance;
   private int baseSpeed;
   private int speed;
   private int oppNation;
   private int myPoints;
   private int oppPoints;
   private boolean playerServes;
   private boolean lastGood;
   /**
    * Ball position and velocity in 1/1024 px and 1/1024 px per second; the bats' x and the layout
    * fields are plain pixels.
    */
   private int ballX;
   private int ballY;
   private int ballVX;
   private int ballVY;
   private int myBatX;
   private int cpuBatX;
   /**
    * Marker sprite frame shown over the player's bat while timeout 2 runs.
    */
   private int rating;
   private int hudHeight;
   private int tableX;
   private int tableW;
   private int tableTop;
   private int tableBottom;
   private int hitY;
   private int cpuY;
   private AnimatedSprite marker;
   private AnimatedSprite medal;
   private AnimatedSprite header;

   protected final void setNextState(int state) {
      // FontRenderer.resetInput runs only on a real change of state, not when the same state is
      // requested again.
      if(this.nextState != state) {
         FontRenderer.resetInput();
      }

      super.setNextState(state);
   }

   public final int mapKeyCode(int key) {
      // Under the pause menu keys are translated by the menu's own mapping.
      return this.lastState == 200?MenuScreen.getInstance().mapKeyCode(key):key;
   }

   public final void onKeyEvent(int key, boolean pressed) {
      // Pressing that key code during play opens the pause menu, the same way hiding the screen
      // does; the checks match onHide so the menu is not entered twice.
      if(pressed && key == 4194304 && this.lastState != 200 && this.lastState > 2 && this.nextState != 200) {
         SportEvent.loadMenuImages();
         this.onHide();
      }
   }

   // A new opponent and a score of 0-0; the championship round sets the computer's level
   private void newMatch() {
      // A record run that has just ended (round -1) starts over at round 0.
      if(SportEvent.isRecordMode() && SportEvent.getRound() == -1) {
         SportEvent.setRound(0);
      }

      this.round = SportEvent.getRound();
      // Outside record mode the round may be -1; clamping gives level 0, so 80% returns and 140
      // px/s. Round 2 gives 92% and 170 px/s.
      int level = Math.max(this.round, 0);
      this.cpuChance = 80 + level * 6;
      this.baseSpeed = 140 + level * 15;
      // Draws nations until the opponent's differs from the player's character.
      do {
         this.oppNation = SportEvent.randomInt(32);
      } while(this.oppNation == SportEvent.getCharacter());

      this.myPoints = 0;
      this.oppPoints = 0;
      this.matchDone = false;
      this.won = false;
      this.myBatX = this.tableX + this.tableW / 2;
      this.cpuBatX = this.myBatX;
   }

   public final void tick() {
      if(this.skipNext) {
         this.skipNext = false;
      } else {
         int keys = FontRenderer.getPressedKeys();
         boolean fire = (keys & 0x210200) != 0;
         // The medal sprite exists only from state 1 on, so the transition sound is not asked for
         // while loading.
         if(this.lastState > 1) {
            this.playTransitionSound(this.won, this.medal.getCurrentFrame());
         }

         this.updateStateChange();
         switch(this.lastState) {
         case 0:
            if(this.waitForLoad()) {
               this.setNextState(1);
            }
            break;
         case 1:
            if(this.stateChanged) {
               this.marker = new AnimatedSprite(-2146828264);
               this.medal = new AnimatedSprite(-2146828263);
               this.header = new AnimatedSprite(-2146828260);
               super.initImages();
               FontRenderer.setFont(6);
               this.hudHeight = FontRenderer.getLineHeight() + 4;
               // For a 240 px wide screen the table is 144 px wide at x 48; the computer's bat
               // line is 8 px above the table, the player's 8 px below it.
               this.tableW = FontRenderer.getWidth() * 3 / 5;
               this.tableX = (FontRenderer.getWidth() - this.tableW) / 2;
               this.tableTop = this.hudHeight + 24;
               this.tableBottom = FontRenderer.getHeight() - 24;
               this.cpuY = this.tableTop - 8;
               this.hitY = this.tableBottom + 8;
               this.newMatch();
               this.setNextState(2);
            }
            break;
         case 2:
            if(this.stateChanged) {
               this.resetTimer();
            } else if(this.isTimeUp()) {
               TimerManager.setSoftKeys(1, 0);
               this.setNextState(9);
            }
            break;
         case 3:
            if(this.stateChanged) {
               // the serve changes every 2 points, and every point from 10-10
               int played = this.myPoints + this.oppPoints;
               // With 5 points played, 5 / 2 = 2 is even, so the player serves; at 21 played the
               // count itself is odd, so the computer serves.
               this.playerServes = (played < 20?played / 2:played) % 2 == 0;
               this.speed = this.baseSpeed;
               this.lastGood = false;
               this.myBatX = this.randomX();
               this.cpuBatX = this.randomX();
               // The ball starts on the server's bat, which has been placed at random.
               this.ballX = (this.playerServes?this.myBatX:this.cpuBatX) << 10;
               this.ballY = (this.playerServes?this.hitY:this.cpuY) << 10;
               TimerManager.setTimeout(0, 800L);
            }

            // The player serves with fire; the computer serves once timeout 0's 800 ms have
            // passed.
            if(this.playerServes?fire:TimerManager.isTimedOut(0)) {
               this.launch(this.playerServes, this.speed, this.randomX());
               this.setNextState(4);
            }
            break;
         case 4:
            // A positive vertical speed means the ball is travelling down towards the player's
            // bat.
            if(this.ballVY > 0) {
               // distance of the ball past the player's bat line, in 1/1024 px
               int late = this.ballY - (this.hitY << 10);
               // Fire counts from 40 px before the bat line on, whatever the distance; with no
               // press the point is lost once the ball is 15 px past the line.
               if(fire && late > -40960) {
                  this.swing(late);
               } else if(late > 15360) {
                  this.rate(0, 12);
                  this.myBatX = this.lateX();
                  this.endPoint(false);
               }
            } else if(this.ballY <= this.cpuY << 10) {
               // After a good return the computer's chance drops by 25, for example from 80% to
               // 55%.
               if(SportEvent.randomInt(100) < this.cpuChance - (this.lastGood?25:0)) {
                  this.speed = Math.min(this.speed + 5, 240);
                  this.launch(false, this.speed, this.randomX());
               } else {
                  this.cpuBatX = this.lateX();
                  this.endPoint(true);
               }
            }

            this.moveBall();
            // The bats stop following once the point has ended, so the bat placed by lateX stays
            // where it was put.
            if(this.nextState == 4) {
               this.myBatX = this.follow(this.myBatX);
               this.cpuBatX = this.follow(this.cpuBatX);
            }
            break;
         case 5:
            if(this.stateChanged) {
               TimerManager.setTimeout(0, 1000L);
            }

            // The ball keeps flying during the 1 s pause after a point.
            this.moveBall();
            if(TimerManager.isTimedOut(0)) {
               // A lead of 2 is needed past 11: 11-10 plays on, 12-10 ends the match.
               if(Math.max(this.myPoints, this.oppPoints) >= 11 && Math.abs(this.myPoints - this.oppPoints) >= 2) {
                  this.matchDone = true;
                  this.won = this.myPoints > this.oppPoints;
                  this.setNextState(9);
               } else {
                  this.setNextState(3);
               }
            }
            break;
         case 9:
            if(this.stateChanged && this.matchDone) {
               // A won match in record mode moves to the next round; winning round 2 sets the
               // round to -1, which the fire branch below turns into the medal state.
               if(this.won && SportEvent.isRecordMode()) {
                  if(SportEvent.getRound() + 1 > 2) {
                     SportEvent.setRound(-1);
                  } else {
                     SportEvent.setRound(SportEvent.getRound() + 1);
                  }
               } else {
                  SportEvent.setRound(-1);
               }

               SportEvent.writeSave();
               // the score is the winning margin; a lost match scores 0
               if(SportEvent.isRecordBeaten(this.won?this.myPoints - this.oppPoints:0)) {
                  TimerManager.setTimeout(1, 2500L);
               } else {
                  TimerManager.setTimeout(1, 0L);
               }
            }

            // Before the match, or with the match still open, fire starts a serve; after it, the
            // round just set decides between medal, next round and play again.
            if(fire) {
               if(!this.matchDone) {
                  this.setNextState(3);
               } else if(this.won && SportEvent.isRecordMode()) {
                  if(SportEvent.getRound() == -1) {
                     this.setNextState(100);
                  } else {
                     this.setNextState(90);
                  }
               } else {
                  this.setNextState(80);
               }
            }
            break;
         case 80:
            if(this.stateChanged) {
               this.playAgain = true;
            }

            if(fire) {
               if(this.playAgain) {
                  this.newMatch();
                  this.setNextState(9);
               } else {
                  this.setNextState(999);
               }
            } else if((keys & 0x104) != 0 || (keys & 0x408) != 0) {
               this.playAgain = !this.playAgain;
            }
            break;
         case 90:
            if(fire) {
               this.newMatch();
               this.setNextState(9);
            }
            break;
         case 100:
            if(fire) {
               this.setNextState(999);
            }
            break;
         case 200:
            if(this.stateChanged) {
               this.enter();
            }

            // A positive result returns to the saved state, a negative one leaves the event.
            int result = this.update();
            if(result > 0) {
               SportEvent.unloadMenuImages();
               TimerManager.resumeTimers();
               this.skipNext = true;
               this.lastState = this.savedState;
               this.nextState = this.savedNextState;
               this.stateChanged = this.savedStateChanged;
               TimerManager.setSoftKeys(1, 0);
               TimerManager.setPaused(false);
            } else if(result < 0) {
               TimerManager.resumeTimers();
               this.setNextState(999);
            }
            break;
         case 999:
            this.reset();
         }

         TimerManager.resumePending();
      }
   }

   // The player's swing, rated by how far the ball is from the bat line
   private void swing(int late) {
      int miss = Math.abs(late);
      // Within 15 px of the line the return is good; within 6 px it is very good and shows a frame
      // chosen by the language. Example: 5 px early is late -5120, miss 5120, a good return.
      if(miss < 15360) {
         this.lastGood = miss < 6144;
         if(this.lastGood) {
            this.rate(11 + TimerManager.language, 10);
         } else {
            this.rate(1, 11);
         }

         // Speed is capped at 240 px/s, but a good return goes out 40 faster than that, up to 280.
         this.speed = Math.min(this.speed + 5, 240);
         this.launch(true, this.lastGood?this.speed + 40:this.speed, this.randomX());
      } else {
         // hit out: the ball flies wide of the table
         this.rate(0, 12);
         // A swing 15 to 40 px off sends the ball 30 px beyond one edge of the table and gives the
         // point away.
         this.launch(true, this.speed, SportEvent.randomInt(2) == 0?this.tableX - 30:this.tableX + this.tableW + 30);
         this.endPoint(false);
      }
   }

   // Shows a rating frame of the marker sprite over the player's bat for 600 ms
   private void rate(int frame, int sound) {
      this.rating = frame;
      TimerManager.playSound(sound, false);
      TimerManager.setTimeout(2, 600L);
   }

   private void endPoint(boolean playerWon) {
      if(playerWon) {
         ++this.myPoints;
      } else {
         ++this.oppPoints;
      }

      this.setNextState(5);
   }

   // Sends the ball towards the other bat line at pxPerSec, to arrive at targetX
   private void launch(boolean up, int pxPerSec, int targetX) {
      // Upwards, towards the computer, is negative y.
      this.ballVY = up?-(pxPerSec << 10):pxPerSec << 10;
      // The ball crosses hitY - cpuY px at pxPerSec, so the sideways speed is the x distance times
      // pxPerSec over that distance. Example: 50 px across 200 px at 140 px/s is 51200 / 200 * 140
      // = 35840, 35 px/s.
      this.ballVX = ((targetX << 10) - this.ballX) / (this.hitY - this.cpuY) * pxPerSec;
   }

   private void moveBall() {
      // Frame time is capped at 50 ms so a long frame does not throw the ball far past a bat line
      // in one step.
      int step = Math.min(FontRenderer.getFrameTime(), 50);
      this.ballX += this.ballVX * step / 1000;
      this.ballY += this.ballVY * step / 1000;
   }

   // A bat moves towards the ball at up to 300 px/s (at least 1 px a frame)
   private int follow(int batX) {
      // Rounds up: a 16 ms frame gives (4800 + 999) / 1000 = 5 px; the 50 ms cap limits a step to
      // 15 px.
      int reach = (Math.min(FontRenderer.getFrameTime(), 50) * 300 + 999) / 1000;
      return batX + Math.max(-reach, Math.min(reach, (this.ballX >> 10) - batX));
   }

   private int randomX() {
      // Offset from the table's left edge by 6 px plus SportEvent.randomInt(tableW - 12).
      return this.tableX + 6 + SportEvent.randomInt(this.tableW - 12);
   }

   // Where a bat that comes too late stands: behind the ball
   private int lateX() {
      // The bat is put 20 px on the side the ball came from.
      return (this.ballX >> 10) - (this.ballVX > 0?20:-20);
   }

   public final void onHide() {
      // Pausing is refused while loading, during the wipe and when the pause menu is already
      // current or requested.
      if(this.lastState != 200 && this.lastState > 2 && this.nextState != 200) {
         TimerManager.markPause();
         this.savedState = this.lastState;
         this.savedNextState = this.nextState;
         this.savedStateChanged = this.stateChanged;
         this.setNextState(200);
         TimerManager.setPaused(true);
      }
   }

   public final void onShow() {
      if(this.lastState == 0) {
         SportEvent.compactLayout = true;
      }
   }

   public final void paint(Graphics graphics) {
      if(this.lastState == 0) {
         this.drawLoadingBar(graphics);
         return;
      }

      graphics.setColor(0);
      graphics.fillRect(0, 0, FontRenderer.getWidth(), FontRenderer.getHeight());
      if(this.lastState > 1 && this.lastState < 999) {
         this.paintTable(graphics);
      }

      switch(this.lastState) {
      case 2:
         this.drawWipe(graphics);
         break;
      case 9:
         this.paintBoard(graphics);
         break;
      case 80:
         this.drawWithButtons(graphics, null, this.titleImageIndex, this.playAgain);
         break;
      case 90:
         this.drawCentered(graphics, null, this.subtitleImageIndex);
         break;
      case 100:
         this.drawTwoPanels(graphics, null, this.medal, this.footerImageIndex);
      }

      if(this.lastState == 200) {
         this.render(graphics);
      }

      if(this.lastState >= 2) {
         TimerManager.softKeyLayer.paint(graphics);
      }
   }

   // Floor, table, net, bats, ball, rating and the score line at the top
   private void paintTable(Graphics graphics) {
      // Under the pause menu the table is drawn as in the saved state, so the ball stays visible.
      int shownState = this.lastState == 200?this.savedState:this.lastState;
      int width = FontRenderer.getWidth();
      graphics.setColor(2107448);
      graphics.fillRect(0, this.hudHeight, width, FontRenderer.getHeight() - this.hudHeight);
      graphics.setColor(1723018);
      graphics.fillRect(this.tableX, this.tableTop, this.tableW, this.tableBottom - this.tableTop);
      graphics.setColor(16777215);
      graphics.drawRect(this.tableX, this.tableTop, this.tableW - 1, this.tableBottom - this.tableTop - 1);
      graphics.drawLine(width / 2, this.tableTop, width / 2, this.tableBottom - 1);
      graphics.setColor(14540253);
      graphics.fillRect(this.tableX - 4, (this.tableTop + this.tableBottom) / 2 - 1, this.tableW + 8, 3);
      graphics.setColor(14688288);
      graphics.fillRect(this.cpuBatX - 8, this.cpuY - 2, 16, 4);
      graphics.fillRect(this.myBatX - 8, this.hitY - 2, 16, 4);
      if(shownState >= 3 && shownState <= 5) {
         graphics.setColor(16754176);
         graphics.fillArc((this.ballX >> 10) - 3, (this.ballY >> 10) - 3, 6, 6, 0, 360);
      }

      // timeouts read as running while paused, so nothing is shown under the pause menu
      if(this.lastState != 200) {
         if(!TimerManager.isTimedOut(2)) {
            this.paintMarker(graphics, this.rating);
         } else if(this.lastState == 3 && this.playerServes && FontRenderer.getElapsedTime() % 1000L >= 500L) {
            // Frame 6 blinks over the bat, half of each second, while the player is to serve.
            this.paintMarker(graphics, 6);
         }
      }

      FontRenderer.setFont(6);
      graphics.setColor(0);
      graphics.fillRect(0, 0, width, this.hudHeight);
      int text = this.nation(SportEvent.getCharacter());
      FontRenderer.drawTextAt(graphics, text, 2, 2, 0);
      text = this.nation(this.oppNation);
      FontRenderer.drawTextAt(graphics, text, width - 2 - FontRenderer.measureLine(text, true), 2, 0);
      // The score line reuses one string buffer: writeScore puts a NUL at +2, which '-' then
      // overwrites, and the opponent's digits follow, giving for example "11-09".
      text = FontRenderer.resolveAddress(-2080047088);
      writeScore(text, this.myPoints);
      FontRenderer.writeByte(text + 2, (byte)45);
      writeScore(text + 3, this.oppPoints);
      FontRenderer.drawTextAt(graphics, text, width / 2 - FontRenderer.measureLine(text, true) / 2, 2, 0);
   }

   private void paintMarker(Graphics graphics, int frame) {
      this.marker.setFrame(frame);
      this.marker.setLocation(this.myBatX - this.marker.getWidth() / 2, this.hitY - 4 - this.marker.getHeight());
      this.marker.paint(graphics);
   }

   // The board: round heading, the two players and, after the match, the points
   private void paintBoard(Graphics graphics) {
      FontRenderer.setFont(6);
      // The board is a 170 px panel centred on the screen: header, round line, then one row per
      // player.
      int panelX = FontRenderer.getWidth() / 2 - 85;
      int panelY = FontRenderer.getHeight() / 2 - 42;
      graphics.setColor(16777215);
      graphics.fillRect(panelX, panelY, 170, 24);
      this.header.setLocation(FontRenderer.getWidth() / 2 - this.header.getWidth() / 2, panelY + 12 - this.header.getHeight() / 2);
      this.header.paint(graphics);
      panelY += 24;
      graphics.setColor(498);
      graphics.fillRect(panelX, panelY, 170, 19);
      // The round line is picked by round + 1, so round -1 takes the first of the round strings.
      int text = FontRenderer.resolveAddress(TimerManager.applyOffset(-2013265787) + this.round + 1);
      FontRenderer.drawTextAt(graphics, text, FontRenderer.getWidth() / 2 - FontRenderer.measureLine(text, true) / 2, panelY + 9 - FontRenderer.getLineHeight() / 2, 0);
      panelY += 19;

      for(int row = 0; row < 2; ++row) {
         graphics.setColor(row == 0?12845056:22324);
         graphics.fillRect(panelX, panelY, 170, 20);
         int textY = panelY + 10 - FontRenderer.getLineHeight() / 2;
         FontRenderer.drawTextAt(graphics, this.nation(row == 0?SportEvent.getCharacter():this.oppNation), panelX + 10, textY, 0);
         if(this.matchDone) {
            text = FontRenderer.resolveAddress(-2080047087);
            writeScore(text, row == 0?this.myPoints:this.oppPoints);
            FontRenderer.drawTextAt(graphics, text, panelX + 160 - FontRenderer.measureLine(text, true), textY, 0);
         }

         panelY += 20;
      }

      // The record banner blinks every half second until timeout 1 has passed.
      if(!TimerManager.isTimedOut(1) && FontRenderer.getElapsedTime() % 1000L >= 500L) {
         FontRenderer.setFont(5);
         int bannerHeight = 4 + FontRenderer.getLineHeight();
         graphics.setColor(15269708);
         graphics.fillRect(panelX, panelY + 4, 170, bannerHeight);
         text = FontRenderer.resolveAddress(TimerManager.applyOffset(-2013265779));
         FontRenderer.drawTextAt(graphics, text, FontRenderer.getWidth() / 2 - FontRenderer.measureLine(text, true) / 2, panelY + 6, 0);
      }
   }

   private int nation(int index) {
      return FontRenderer.resolveAddress(TimerManager.applyOffset(-2013265858) + index);
   }

   // The score as two digits and a NUL (the menu's best line and the score line)
   public static void writeScore(int address, int score) {
      // Only the last two digits are written: 7 gives "07", 105 gives "05".
      FontRenderer.writeByte(address, (byte)(score / 10 % 10 + 48));
      FontRenderer.writeByte(address + 1, (byte)(score % 10 + 48));
      FontRenderer.writeByte(address + 2, (byte)0);
   }
}
