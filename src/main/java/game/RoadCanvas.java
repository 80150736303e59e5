/*
 * Runs a side-scrolling road game on a MIDP canvas: the car keeps a fixed x while two edge tiles
 * and 3x10 obstacles move left 2 px per tick, and holding FIRE or 5 lifts the car against a steady
 * fall. A GameLoop thread calls tick, which steers and collision-checks the car, raises the score,
 * spawns obstacles and recycles tiles, while paint draws road, car, trail, crash animation and
 * score bar. Both hold the scrollControl lock, and tick runs a step only while refresh is set,
 * which paint sets after each frame. gameSetup sizes everything from the canvas first; a key press
 * while no round runs starts one through resetGame.
 */
package game;

import ui.GameView;
import ui.MenuItem;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RoadCanvas extends MenuItem
{
  private  final static int  TRAIL_OFFSET = 1;
  private  final static int  TRAIL_SPACING = 2;
  private  final static int  SCROLL_STEP = 2;
  public  final static int  SPEED_SIDE = 2;
  public  final static int  MAX_STEER = 5;
  public  final static int  SPEED_ROAD = 5;
  public  final static int  SCORE_TICKS = 10;
  public  final static int  BORDER = 1;
  static final int CAR_WIDTH = 6;
  static final int CAR_HEIGHT = 3;
  static final int OBSTACLE_WIDTH = 3;
  static final int OBSTACLE_HEIGHT = 10;
  public  final static int  GROUND_MARGIN = 0;
  public  final static int  DEFAULT_LIVES = 3;
  static final int STEER_UP_STEPS = 5;
  static final int STEER_DOWN_STEPS = 5;

  /**
   * Milliseconds GameLoop sleeps between ticks; static, so shared by every instance, set by
   * gameSetup and retuned by GameLoop while it measures frames.
   */
  static int frameDelay = 15;

  /**
   * Картинки верхнего края дороги.
   */
  public  static Image topEdges[] = null;

  /**
   * Картинки нижнего края дороги.
   */
  public  static Image bottomEdges[] = null;

  /**
   * Профили тайлов дороги (высота ступенек).
   */
  public  static int [][] tileDetails = null;

  /**
   * Кол-во столбцов в профиле.
   */
  public  static int tileSets = 9;

  /**
   * Очки, при которых дорога сужается.
   */
  private  static int shrinkScores[] = {20,60,100,180,220,260,300,390,480,580,640,720,780,850,900,950,1000,1050,1100,1150,1200,1300,1400,1500	};

  /**
   * Границы очков для интервалов появления препятствий.
   */
  private  static int spawnScores[] = {0,70,140,220,330,450,600,670,800};

  /**
   * Matched by index to spawnScores: interval i applies while score lies in [spawnScores[i],
   * spawnScores[i+1]), the last one from 800 up. It is compared with spawnTicks, which grows by 2
   * per tick, so 50 means one spawn every 26 ticks.
   */
  private  static int spawnIntervals[] = {50,46,42,38, 34, 30, 26, 22,18};

  /**
   * Receives the final score through showResult when the last life is lost.
   */
  private  Pilot pilot;

  /**
   * Score digits right-aligned, with unused leading slots set to -1; filled by setRoadScore.
   */
  private  int[] digits = new int[6];
  private  int shownScore = -1;
  int score = 0;
  private  String message = null;
  private  int digitCount = 0;
  private  Random random;
  /**
   * True while a round plays; while false, paint shows the start text, GameLoop idles and the next
   * key press calls resetGame.
   */
  private  boolean running = false;

  /**
   * Asks paint to redraw the whole screen, including the black bands above and below the road;
   * paint clears it afterwards.
   */
  boolean redraw = false;
  private  int xCar = 0;
  private  int yCar = 0;
  /**
   * Lock shared by paint and tick so a frame is never drawn while a step is half applied.
   */
  Object scrollControl = new Object();
  private  GameLoop timer;
  private  int shakeX = 0;
  private  int shakeY = 0;
  /**
   * Playfield bounds taken from the canvas size in gameSetup: a 1 px margin at the sides and
   * bottom, and top 8 below the score bar.
   */
  private  int left;
  private  int right;
  private  int top;
  private  int bottom;
  /**
   * roadTop moves down as the road narrows while roadBottom stays fixed, so after gameSetup
   * roadTop + roadHeight always equals roadBottom.
   */
  private  int roadTop;
  private  int roadBottom;
  public  static final int ROAD_HEIGHT = 46;
  public  static final int MIN_ROAD_HEIGHT = 20;
  private  int roadHeight;

  /**
   * -1 - нет, 0 - ждем границы тайла, 1 - едет пустой тайл.
   */
  private  int incomingTerrain = -1;
  /**
   * Pending one-pixel narrowings: set from levelForScore at setup, raised by updateSpeed at score
   * thresholds, and taken off one at a time by changeRoad.
   */
  private  int roadShrink = 0;

  /**
   * -1 - нет аварии, иначе шаг анимации взрыва.
   */
  int crashed = -1;

  // Пауза при старте
  int initialPause = 10;
  /**
   * Initial slot count only; gameSetup reallocates all obstacle arrays from the screen width.
   */
  static final int OBSTACLE_SLOTS = 5;
  boolean paused = false;

  /**
   * Parallel arrays indexed by slot: each active slot is a 3x10 obstacle at (obstacleX,
   * obstacleY); the dirty flag and old position are set on spawn and on each move.
   */
  private  boolean[] obstacleActive = new boolean[OBSTACLE_SLOTS];
  private  boolean[] obstacleDirty = new boolean[obstacleActive.length];
  private  int[] obstacleX = new int[obstacleActive.length];
  private  int[] obstacleY = new int[obstacleActive.length];
  private  int[] obstacleOldX = new int[obstacleActive.length];
  private  int[] obstacleOldY = new int[obstacleActive.length];

  /**
   * Key code and game action of the held climb key, -1 when none; updateCar treats the key as held
   * only when both are set.
   */
  private  int heldKey = -1;
  private  int heldAction = -1;
  /**
   * moveSteer drives the post-release sequence and steerTime the held-key sequence in updateCar;
   * the saved copies keep their values from the last tick so handleInput can restore them on
   * unpause.
   */
  private  int moveSteer = 5;
  private  int steerTime = 5;
  private  int savedMoveSteer = 5;
  private  int savedSteerTime = 5;
  /**
   * Ticks since the last point; a point is added once it passes 10, so one point per 11 ticks.
   */
  int scoreTicks = 0;
  private  int spawnTicks = 0;
  private  int spawnInterval = 0;
  /**
   * Trail dots sit at fixed x positions 2 px apart behind the car, and trailY holds the car's past
   * y values newest first, so with the road moving 2 px per tick the dots trace the path already
   * driven.
   */
  private  int trailX[];
  private  int trailY[];
  private  int trailOldY[];
  private  int currentTrailInterval = 0;
  private  int trailLength = 0;
  public  static final int TRAIL_DOT = 1;
  public  static final int CRASH_STEP = 1;
  public  static final int IMAGE_OFFSET = 1;
  /**
   * Vertical offset from yCar of each new trail dot.
   */
  public  static int trailOffsetY = 1;
  private  int roadOffset = 0;

  /**
   * Left x of the two scrolling edge tiles and their profile index into topEdges, bottomEdges and
   * tileDetails; each tile is right-left wide and the two run end to end.
   */
  private  int leftBase = 0;
  private  int rightBase = 0;
  private  int leftFlip = 0;
  private  int rightFlip = 0;

  /**
   * Ширина отдельного тайла.
   */
  private  int columnWidth = 10;
  /**
   * Picks Pilot.icons 0 or 1 for the car on each painted frame.
   */
  private  boolean carIcon = true;

  int lives = 3;
  /**
   * Set by paint after each frame and by resetGame; tick runs a game step only while it is set and
   * clears it.
   */
  private  boolean refresh = false;
  boolean ignoreRelease = false;
  /**
   * Graphics of the current paint call, used by setRoadScore, setNumber and setNum.
   */
  private  Graphics graphics;

  /**
   * Количество замеренных кадров для подбора задержки.
   */
  int slowFrames = 0;
  /**
   * True once the frame delay is fixed; GameLoop then stops measuring and tuning.
   */
  boolean speedFlag = false;
  /**
   * Sum and count of frame delays whose measured frame fell in the 60-85 ms window; their mean
   * becomes the stored delay.
   */
  int speedSum = 0;
  int speedCount = 0;
  /**
   * Measured length in ms of one tick plus its sleep.
   */
  long frameTime = 0;

  /**
   * Keeps pilot for the game-over result; gameSetup must run before the game can start.
   */
  public RoadCanvas(GameView view, String title, Pilot pilot)
  {
    super(view, title);
    this.pilot = pilot;
  }

  /**
   * Builds the shared edge images only when topEdges is null, so later calls return at once and
   * the images keep the first width passed. Profiles 0-7 give the heights of a tile's nine
   * columns, 0 being flat; the last profile of all ones pairs with a top image that holds only a
   * one-pixel line, the empty tile shown before each narrowing.
   */
  static void roadSetup(int wRoadMap, int tileWidth)
  {
    if (topEdges == null)
    {
      int count = 9;
      tileDetails =  new int[count][];
      topEdges =  new Image[count];
      bottomEdges =  new Image[count];
      tileSets = 9;

      tileDetails[0] =  new int[]{0,0,0,0,0,0,0,0,0};
      tileDetails[1] =  new int[]{0,1,2,3,4,3,2,1,0};
      tileDetails[2] =  new int[]{0,2,4,6,8,6,4,2,0};
      tileDetails[3] =  new int[]{0,3,6,9,12,9,6,3,0};
      tileDetails[4] =  new int[]{0,4,8,12,9,6,4,2,0};
      tileDetails[5] =  new int[]{0,3,6,3,6,9,6,3,0};
      tileDetails[6] =  new int[]{0,2,4,6,8,10,6,3,0};
      tileDetails[7] =  new int[]{0,3,6,5,4,3,2,1,0};
      tileDetails[tileDetails.length-1] =  new int[]{1,1,1,1,1,1,1,1,1};

      int tileHeight = 12; //высота тайла

      // The first eight profiles each become a top and a bottom image through buildTile; the last
      // slot is filled by hand below.
      for (int i = 0; i < count-1; i++)
      {
        buildTile(i, tileWidth, wRoadMap, tileHeight, tileDetails[i]);
      }

      // пустой тайл перед сужением дороги
      topEdges[topEdges.length-1] = Pilot.createImage(wRoadMap, tileHeight);
      Pilot.beginDrawing(topEdges[topEdges.length-1],false).fillRect(0,0, wRoadMap,1);

      bottomEdges [bottomEdges.length-1] = bottomEdges[0];
      return;
    }
  }

    /**
     * Tests the car at (cx, cy) against the top and bottom edges of both tiles. Only when none is
     * touched does it move the car there and return false; a blocked move leaves xCar and yCar as
     * they were and returns true, which updateCar treats as a crash.
     */
    private  boolean blockedByEdge(int cx, int cy)
    {
        if (!hitsTopEdge(cx, cy, leftBase, leftFlip) && !hitsTopEdge(cx, cy, rightBase, rightFlip) &&
            !hitsBottomEdge(cx, cy, leftBase, leftFlip) && !hitsBottomEdge(cx, cy, rightBase, rightFlip))
        {
          xCar = cx;
          yCar = cy;
          return false;
        }
        return true;
    }

    /**
     * Высота появления препятствия для координаты x.
     */
    int groundY(int x)
    {
      // randomRange gives 1..roadHeight-10, so the obstacle top falls between roadTop+1 and
      // roadBottom-10 before the column height is added; with roadTop 10 and roadBottom 56 that is
      // 11..46.
      int y = randomRange(roadBottom - roadTop - 10 - 0) + (roadTop + 0);
      // Uses the column under x in the left tile, else in the right one; an x outside both adds
      // nothing.
      int n = (x-leftBase)/columnWidth;
      if (n>=0&&n<tileSets)
      {
        y += tileDetails[leftFlip][n];
      }
      else
      {
        int n2 = (x-rightBase)/columnWidth;
        if (n2>=0&&n2<tileSets)
        {
          y += tileDetails[rightFlip][n2];
        }
      }
      return y;
    }

  /**
   * Касается ли машина верхнего края дороги.
   */
  private  boolean hitsTopEdge(int cx, int cy, int cb, int cd)
  {
    // Checks the car's left column (cx) and right column (cx+6) within the tile at cb with profile
    // cd; the car touches when its top is above roadTop plus that column's height. Example:
    // columnWidth 10, cb 40 and cx 45 test columns 0 and 1. Columns outside 0..8 are left to the
    // other tile's call.
    int n = (cx-cb)/columnWidth;
    if (n>=0&&n<tileSets&&cy < tileDetails[cd][n] + roadTop)
    {
      return true;
    }

    int n2 = (cx+6-cb)/columnWidth;
    if (n2>=0&&n2<tileSets&&cy < tileDetails[cd][n2] + roadTop)
    {
      return true;
    }
    return false;
  }

  /**
   * Касается ли машина нижнего края дороги.
   */
  private  boolean hitsBottomEdge(int cx, int cy, int cb, int cd)
  {
    // Moves cy to the car's bottom row, as the car is 3 px tall, then flags contact when that row
    // lies below roadTop + roadHeight plus the column height, for the same two columns as
    // hitsTopEdge.
    cy += 3;
    int n = (cx-cb)/columnWidth;
    // The empty tile's bottom image is bottomEdges[0], so its bottom edge is checked with the flat
    // profile.
    if (cd == tileDetails.length-1)
    {
      cd = 0;
    }
    if (n>=0&&n<tileSets&&cy > tileDetails[cd][n] + roadTop + roadHeight)
    {
      return true;
    }

    int n2 = (cx+6-cb)/columnWidth;
    if (n2>=0&&n2<tileSets&&cy > tileDetails[cd][n2] + roadTop + roadHeight)
    {
      return true;
    }
    return false;
  }

  /**
   * Draws profile p into a top and a bottom image of size wRoadMap x hRoadMap: column i is a
   * filled rectangle tileWidth wide and p[i] tall at x = i*tileWidth. The two images differ only
   * in the flag passed to Pilot.beginDrawing.
   */
  private  static void buildTile(int index, int tileWidth, int wRoadMap, int hRoadMap, int p[])
  {
    topEdges[index] = Pilot.createImage(wRoadMap, hRoadMap);
    Graphics g = Pilot.beginDrawing(topEdges[index],false);
    for (int i = 0; i < p.length; i++)
    {
      g.fillRect(i*tileWidth, 0, tileWidth, p[i]);
    }

    bottomEdges [index] = Pilot.createImage(wRoadMap, hRoadMap);
    Graphics g1 = Pilot.beginDrawing(bottomEdges[index],true);
    for (int i = 0; i < p.length; i++)
    {
      g1.fillRect(i*tileWidth, 0, tileWidth, p[i]);
    }
  }

  /**
   * Prepares a game: picks the frame delay, carries over lives and score, starts the loop thread,
   * shows the canvas and sizes road, obstacle slots and trail from it. The thread only sleeps
   * while running is false, and running stays false until resetGame.
   */
  void gameSetup(int lives, int score)
  {
    String platform = System.getProperty("microedition.platform");
    if (platform == null)
    {
      platform = "";
    }
    // These platform prefixes get a fixed delay, stored in Pilot.tunedFrameDelay, and set
    // speedFlag so GameLoop does no measuring.
    if (platform.toLowerCase().startsWith("nokia6310i") || platform.startsWith("Nokia6310i"))
    {
      frameDelay = 70;
      Pilot.tunedFrameDelay = frameDelay;
      speedFlag = true;
    }else
    if (platform.toLowerCase().startsWith("j2me") || platform.toLowerCase().startsWith("nokia3410") || platform.startsWith("Nokia3410"))
    {
      frameDelay = 20;
      Pilot.tunedFrameDelay = frameDelay;
      speedFlag = true;
    }else
    {
       // -1 in Pilot.tunedFrameDelay means none is stored: start at 50 and let GameLoop tune it.
       if (Pilot.tunedFrameDelay!=-1){
         frameDelay = Pilot.tunedFrameDelay;
       }
       else{
         frameDelay =50;
       }
    }

    // Both values must be positive to carry over; otherwise a fresh game starts with 3 lives and
    // score 0.
    if (lives>0&&score>0)
    {
      this.lives = lives;
      this.score = score;
    }
    else
    {
      this.lives = 3;
      this.score = 0;
    }

    timer = new GameLoop(this);
    timer.start();

    this.showDisplay();

    left = 1;
    right = ((Canvas) getCanvas()).getWidth() - 1;
    top = 8;
    bottom = ((Canvas) getCanvas()).getHeight() - 1;

    // One obstacle slot per 20 px of width plus one; a 96 px canvas gives right-left 94 and 5
    // slots.
    obstacleActive =  new boolean[(right-left)/20+1];
    obstacleDirty =  new boolean[obstacleActive.length];
    obstacleX =  new int[obstacleActive.length];
    obstacleY =  new int[obstacleActive.length];
    obstacleOldX =  new int[obstacleActive.length];
    obstacleOldY =  new int[obstacleActive.length];

    roadHeight = 46;
    // Centres the 46 px road vertically: with bottom 64, roadOffset is 9, roadTop 10 and
    // roadBottom 56.
    roadOffset = (bottom-roadHeight)/2;
    roadTop = roadOffset+1;
    roadBottom = roadTop+roadHeight;

    // A carried-over score starts with the road already narrowed by one pixel per threshold
    // passed; changeRoad then leaves roadShrink at 0.
    roadShrink = levelForScore(this.score);
    changeRoad(roadShrink);

    // Nine columns per tile; 94 px of width gives columnWidth 10.
    columnWidth = (right - left)/9;

    //машина по центру дороги
    yCar = roadTop+(roadBottom-roadTop-3)/2;
    xCar = left+(right-left-6)/2;

    // One trail dot per 2 px between the left bound and the car; with xCar 45 that is 23 dots at x
    // 42, 40 and so on down to -2.
    trailX =  new int[(xCar-left)/2+1];
    trailY =  new int[trailX.length];
    trailOldY =  new int[trailX.length];

    /**
     * Следы колес за машиной.
     */
    for (int i = 0; i < trailX.length; i++)
    {
      trailX[i] = xCar-(i+1)*2 -1;
    }

    for (int i = 0; i < obstacleActive.length; i++)
    {
      obstacleActive[i] = false;
      // Free slots are parked at the x below which tick retires obstacles.
      obstacleX[i] = left-3-1;
      obstacleY[i] = -1;
      obstacleDirty[i] = false;
      obstacleOldX[i] = obstacleX[i];
      obstacleOldY[i] = obstacleY[i];
    }

    // The generator is created once per instance and kept for later rounds.
    if (random==null)
    {
      random = new Random();
      random.setSeed(System.currentTimeMillis());
    }

    // Called after columnWidth is known; only the first call ever builds images.
    roadSetup(right-left, columnWidth);
  }

  /**
   * Сужаем дорогу.
   */
  private  void changeRoad(int newRoadSize)
  {
    // Moves roadTop down and shrinks roadHeight by the same amount so roadBottom stays put, and
    // takes that amount off the pending count. Clearing incomingTerrain ends any empty-tile
    // sequence; a later score change can start a new one.
    roadHeight -= newRoadSize;
    roadTop += newRoadSize;
    roadShrink -= newRoadSize;
    incomingTerrain = -1;
  }

  private  void resetGame()
  {
    // Starts a round: applies any pending narrowing, centres the car, clears trail and obstacles,
    // and holds the first 20 ticks through initialPause. The left tile starts flat at x 0 and the
    // right tile, with a random profile 1..7, directly after it.
    ignoreRelease = true;
    changeRoad(roadShrink);
    refresh = true;
    trailLength = 0;

    yCar = roadTop+(roadBottom-roadTop-3)/2;
    xCar = left+(right-left-6)/2;

    for (int i = 0; i < trailX.length; i++)
    {
      trailX[i] = xCar -(i+1)*2 -2+1;
    }
    for (int i = 0; i < obstacleActive.length; i++)
    {
      obstacleActive[i] = false;
      obstacleX[i] = left-3-1;
      obstacleY[i] = -1;
      obstacleDirty[i] = false;
      obstacleOldX[i] = obstacleX[i];
      obstacleOldY[i] = obstacleY[i];
    }

    carIcon = true;
    scoreTicks = 0;
    // running is still false here, so only the spawn interval is refreshed.
    updateSpeed();
    heldAction = -1;
    heldKey = -1;
    // moveSteer 0 gives a yStep of 2, so the car sinks until the climb key is held.
    moveSteer = 0;
    steerTime = 5;
    initialPause = 20;
    paused = false;

    running = true;
    redraw = true;

    leftBase = 0;
    rightBase = right-left;
    leftFlip = 0;
    rightFlip =  randomRange( topEdges.length-2);

    this.repaint();
  }

  /**
   * Отрисовка дороги, препятствий и машины.
   */
  public void paint(int n1, int n2, Graphics g)
  {
    // The road area is cleared every frame, while the full screen with its black bands is redrawn
    // only when redraw is set. Anchors: 20 is TOP|LEFT, 3 is HCENTER|VCENTER and 17 is
    // HCENTER|TOP.
    graphics = g;
    synchronized(scrollControl)
    {
      if (running)
      {
        if (crashed==-1)
        {
          //обновление фона
          if (redraw)
          {
            graphics.setColor(255,255,255);
            graphics.fillRect(0,0, ((Canvas) getCanvas()).getWidth(), ((Canvas) getCanvas()).getHeight());
            graphics.setColor(0,0,0);
            graphics.fillRect(0,top, ((Canvas) getCanvas()).getWidth(), roadTop-top);
            graphics.fillRect(0,roadBottom,((Canvas) getCanvas()).getWidth(),bottom-roadBottom);
            redraw = false;
          }

          graphics.setColor(255,255,255);
          graphics.fillRect(0,roadTop,((Canvas) getCanvas()).getWidth(),roadBottom-roadTop);

          //Road
          graphics.drawImage(topEdges[leftFlip],leftBase+1,roadTop,20);
          graphics.drawImage(topEdges[rightFlip],rightBase+1,roadTop,20);
          graphics.drawImage(bottomEdges[leftFlip],leftBase+1,roadTop+roadHeight,20);
          graphics.drawImage(bottomEdges[rightFlip],rightBase+1,roadTop+roadHeight,20);

          graphics.setColor(0,0,0);

          int k = obstacleActive.length;
          while ( --k>=0)
            if (obstacleActive[k]){
              graphics.fillRect(
                  obstacleX[k]+shakeX,
                  obstacleY[k]+shakeY, 3, 10);
            }

          //Car
          graphics.drawImage(Pilot.icons[carIcon?0:1],xCar+shakeX,yCar+shakeY,20);
          // Toggled on each paint, so the car alternates between two icons every drawn frame.
          carIcon =! carIcon;

          //Trail
          for (int i = 0; i < trailLength; i++)
            graphics.fillRect(trailX[i]+shakeX,trailY[i]+shakeY,1,1);
        }
        else
        {
          // Each crash frame moves four explosion icons one pixel further out from the car centre
          // at (xCar+3, yCar+1); tick ends the animation once crashed passes 4.
          crashed++;

          graphics.setColor(255,255,255);
          int x = xCar+3;
          int  y = yCar+1;
          graphics.drawImage(Pilot.icons[2],x+crashed+1,y,3);
          graphics.drawImage(Pilot.icons[2],x-crashed-1,y,3);
          graphics.drawImage(Pilot.icons[2],x,y+crashed+1,3);
          graphics.drawImage(Pilot.icons[2],x,y-crashed-1,3);
        }

        setRoadScore();
      }
      else
      {
        graphics.setColor(255,255,255);
        graphics.fillRect(0,0, ((Canvas) getCanvas()).getWidth(), ((Canvas) getCanvas()).getHeight());
        graphics.setColor(0,0,0);
        if (message == null){
          graphics.drawString( "Go!",((Canvas) getCanvas()).getWidth()/2,(bottom-top)/2+top,17 );
        }
        else{
          graphics.drawString( message,((Canvas) getCanvas()).getWidth()/2,(bottom-top)/2+top,17 );
        }

        setRoadScore();
      }
      //Уведомляем скролл что нужно обновить координаты
      refresh = true;
    }
  }

  /**
   * Перерисовка только области дороги.
   */
  private  void repaintRegion()
  {
    // Repaints a full-width area starting at roadTop, which leaves the score bar out.
    repaint(0,roadTop,((Canvas) getCanvas()).getWidth(),bottom);
  }

  /**
   * Отображаем текущий счет и жизни.
   */
  private  void setRoadScore()
  {
    // Digits are rebuilt only when score changes; shownScore starts at -1 so the first call
    // builds them. Six slots hold the lowest six digits, and score 0 still yields one digit.
    if (shownScore!=score)
    {
      int k = digits.length;
      while (--k>=0)
      {
        digits[k] = -1;
      }
      // Example: score 305 fills the last three slots with 3, 0 and 5 and sets digitCount to 3.
      int s = score;
      digitCount = 0;
      k = digits.length;
      while (--k>=0)
      {
        int b0 = s%10;
        digits[k] = b0;
        s = s/10;
        digitCount++;
        if (s<=0) break;
      }
      shownScore = score;
    }

    graphics.setColor(0,0,0);
    graphics.drawRect(0,0,((Canvas) getCanvas()).getWidth()-1,((Canvas) getCanvas()).getHeight()-1);
    graphics.fillRect(0,0,((Canvas) getCanvas()).getWidth(), 10);

    graphics.setColor(255,255,255);

    // Digits are right-aligned 5 px apart: on a 96 px canvas three digits start at x 80.
    int x = ((Canvas) getCanvas()).getWidth()-digitCount*5-1;
    int y1=2;
    for (int i = digits.length-digitCount; i< digits.length;i++)
    {
      setNumber(digits[i],x,y1);
      x+=5;
    }
    int x2 = 2;
    int y2 = 3;
    // Each life is a 3x3 plus sign, 4 px from the next, starting at x 2.
    for (int i = 0; i < this.lives;i++)
    {
      graphics.drawLine(x2+i*4,y2+1,x2+2+i*4,y2+1);
      graphics.drawLine(x2+1+i*4,y2,x2+1+i*4,y2+2);
    }
  }

  /**
   * Отрисовка цифры.
   */
  private  void setNumber(int n,  int x,  int y)
  {
    // Draws digit n as line strokes inside a 4x6 box at (x, y); any value outside 0-9 draws
    // nothing.
    switch (n)
    {
      case 2:
        setNum(x+1,y+0,x+2,y+0);
        setNum(x+3,y+1,x+3,y+2);
        setNum(x+2,y+3,x+0,y+5);
        setNum(x+1,y+5,x+3,y+5);
        break;
      case 3:
        setNum(x+1,y+0,x+2,y+0);
        setNum(x+3,y+1,x+2,y+2);
        setNum(x+3,y+3,x+3,y+4);
        setNum(x+0,y+5,x+2,y+5);
        break;
      case 1:
        setNum(x+2,y+0,x+2,y+4);
        setNum(x+1,y+5,x+3,y+5);
        setNum(x+1,y+1,x+1,y+1);
        break;
      case 7:
        setNum(x+0,y+0,x+3,y+0);
        setNum(x+3,y+1,x+3,y+1);
        setNum(x+2,y+2,x+2,y+3);
        setNum(x+1,y+4,x+1,y+5);
        break;
      case 5:
        setNum(x+0,y+5,x+2,y+5);
        setNum(x+3,y+4,x+3,y+3);
        setNum(x+2,y+2,x+1,y+2);
        setNum(x+1,y+1,x+1,y+0);
        setNum(x+2,y+0,x+3,y+0);
        break;
      case 4:
        setNum(x+2,y+0,x+2,y+1);
        setNum(x+3,y+2,x+3,y+5);
        setNum(x+0,y+3,x+2,y+3);
        setNum(x+1,y+2,x+1,y+2);
        break;
      case 6:
        setNum(x+1,y+0,x+3,y+0);
        setNum(x+0,y+1,x+0,y+4);
        setNum(x+1,y+2,x+2,y+2);
        setNum(x+1,y+5,x+2,y+5);
        setNum(x+3,y+3,x+3,y+4);
        break;
      case 8:
        setNum(x+0,y+0,x+3,y+0);
        setNum(x+0,y+1,x+1,y+2);
        setNum(x+3,y+1,x+2,y+2);
        setNum(x+0,y+3,x+0,y+4);
        setNum(x+3,y+3,x+3,y+4);
        setNum(x+1,y+5,x+2,y+5);
        break;
      case 0:
        setNum(x+0,y+1,x+0,y+4);
        setNum(x+3,y+1,x+3,y+4);
        setNum(x+1,y+0,x+2,y+0);
        setNum(x+1,y+5,x+2,y+5);
        break;
      case 9:
        setNum(x+1,y+5,x+2,y+5);
        setNum(x+3,y+4,x+3,y+1);
        setNum(x+2,y+3,x+1,y+3);
        setNum(x+2,y+0,x+1,y+0);
        setNum(x+0,y+1,x+0,y+2);
        break;
      default:
        break;
    }
  }

  /**
   * Линия цифры.
   */
  private  void setNum(int x1, int y1,int x2,int y2)
  {
    graphics.drawLine(x1,y1,x2,y2);
  }

  /**
   * Перерисовка области машины.
   */
  void updateRoadCar()
  {
    // Repaints the 6x5 box that starts one pixel above the car at its current position plus shake
    // offset.
    repaint(xCar+shakeX, yCar+shakeY-1,6,5);
  }

  /**
   * Рассчет для перемещения машины.
   */
  private  boolean updateCar()
  {
    // yStep is this tick's vertical step, negative being up. While a key is held steerTime counts
    // down from 5 and gives +1, +1, 0, -1, -1, then -2 each tick. After release moveSteer gives
    // -1, -1, 0, +1, +1, then +2, so the car keeps momentum when the key changes.
    int yStep = -1;
    if (heldAction==-1||heldKey==-1)
    {
      if (moveSteer<=0)
      {
        yStep = 2;
      }
      else
      {
        int ni = moveSteer;
        if (ni>=4)
        {
          yStep = -1;
        }
        else if (ni==3)
        {
          yStep = 0;
        }
        else
        {
          yStep = 1;
        }
        moveSteer--;
      }
    }
    else
    {
      if (steerTime<=0)
      {
        yStep = -2;
      }
      else
      {
        int ni = steerTime;
        if (ni>=4)
        {
          yStep = 1;
        }
        else if (ni==3)
        {
          yStep = 0;
        }
        else
        {
          yStep = -1;
        }
        steerTime--;
      }
    }

    // Saved every tick so handleInput can put the counters back when the game is unpaused.
    savedSteerTime = steerTime;
    savedMoveSteer = moveSteer;

    // Only a move that clears the edges reaches the obstacle test, which then uses the new
    // position.
    if (blockedByEdge(xCar, yCar+yStep))
    {
      lives--;
      startCollisionCycle();
      // false makes tick request a full repaint.
      return false;
    }
    if (hitsObstacle())
    {
      lives--;
      startCollisionCycle();
      return false;
    }

    return true;
  }

  /**
   * Сдвигаем следы машины.
   */
  private  boolean updateTrail()
  {
    // The counter is reset to 0 each time, so adding 2 always meets the threshold and every call
    // shifts the trail by one dot.
    currentTrailInterval+=2;
    if (currentTrailInterval>=2)
    {
      for (int i = 0; i < trailY.length; i++)
      {
        trailOldY[i] = trailY[i];
      }
      currentTrailInterval = 0;
      int k = trailY.length;
      while (--k>0)
      {
        // Shifts toward the tail so dot k holds the car's y from k ticks earlier.
        trailY[k] = trailY[k-1];
      }
      trailY[0] = yCar+trailOffsetY;
      // trailLength caps at the array length; after a reset only dots recorded since then are
      // drawn.
      trailLength++;
      if (trailLength>=trailY.length)
      {
        trailLength = trailY.length;
      }

      return true;
    }
    return false;
  }

  /**
   * Получаем текущий уровень сужения для переданных очков.
   */
  private  int  levelForScore(int score)
  {
    // Returns how many thresholds are at or below score: 65 gives 2, 20 gives 1, and anything from
    // 1500 up gives 24.
    for (int i = 0; i < shrinkScores.length; i++)
    {
      if (score<shrinkScores[i]){
        return i;
      }
    }
    return shrinkScores.length;
  }

  /**
   * Обновляем сужение дороги и интервал появления препятствий.
   */
  private  void updateSpeed()
  {
    int speed = spawnInterval;
    // resetGame calls this before the round runs, with a score whose thresholds are counted already.
    if (running&&roadHeight>20)
    {
      // Thresholds are ascending and distinct, so at most one matches and the loop stops at the
      // first larger one; narrowings stop being queued once roadHeight reaches 20.
      for (int i = 0; i < shrinkScores.length; i++)
      {
        if (score==shrinkScores[i])
        {
          roadShrink++;
        }
        else if (score<shrinkScores[i]) break;
      }
      // Starts the empty-tile sequence through which tick applies one pending pixel.
      if (incomingTerrain==-1&&roadShrink>0)
      {
        incomingTerrain = 0;
      }
    }

    // Picks the interval whose score band holds score: 150 lies in 140..219 and gives 42, and any
    // score of 800 or more gives 18.
    for (int i = 0; i < spawnScores.length; i++)
    {
      if (i+1 < spawnScores.length)
      {
        if (score>=spawnScores[i]&&score<spawnScores[i+1])
        {
          speed=spawnIntervals[i];
          break;
        }
      }
      else
      {
        speed = spawnIntervals[spawnIntervals.length-1];
        break;
      }
    }

    // Repaints only when the interval actually changes.
    if (speed!=spawnInterval)
    {
      spawnInterval = speed;
      repaint();
    }
  }

  /**
   * Проверка пересечения прямоугольника с машиной.
   */
  boolean intersectsPlane(int rx1, int ry1, int lx2, int ly2, int dx2, int dy2)
  {
    // Reports a hit when the rectangle's left x (lx2) or right x (lx2+dx2) lies in the car span
    // rx1..rx1+6 and the vertical ranges meet: a rectangle starting at or above the car top must
    // reach below it, and one starting lower must start no lower than ry1+3.
    if (lx2>=rx1&&lx2<=rx1+6)
    {
      if (ly2<=ry1)
      {
        if (ly2+dy2>ry1) return true;
      }
      else
      {
        if (ly2<=ry1+3) return true;
      }
    }
    if (lx2+dx2>=rx1&&lx2+dx2<=rx1+6)
    {
      if (ly2<=ry1)
      {
        if (ly2+dy2>ry1) return true;
      }
      else
      {
        if (ly2<=ry1+3) return true;
      }
    }

    return false;
  }

  private  boolean hitsObstacle()
  {
    // Checks each active slot against the car's current position with the 3x10 obstacle size.
    int i = obstacleActive.length;
    while (--i>=0)
    {
      if (obstacleActive[i])
      {
        if (overlapsCar(obstacleX[i], obstacleY[i],3, 10))
        {
          return true;
        }
      }
    }
    return false;
  }

  private  boolean overlapsCar(int x,int y,int w,int h)
  {
    // Inclusive overlap of a w x h box at (x, y) with the car box from (xCar, yCar) to (xCar+6,
    // yCar+3), so touching edges count; with w 3, x = xCar-3 still overlaps.
    if ((x-(xCar))<=6&&(x-(xCar))>=0-w&&(y-yCar)<=3&&(y-yCar)>=0-h){
      return true;
    }
    return false;
  }

  boolean carContains(int x,int y)
  {
    // Inclusive point test against the car box, so a point on any edge counts.
    if ((x>=(xCar))&&(x<=xCar+6)&&(y>=yCar)&&(y<=yCar+3)){
      return true;
    }
    return false;
  }

  /**
   * Выпускаем новое препятствие справа.
   */
  private  void spawnObstacle()
  {
    // Grows by 2 per tick and restarts once past spawnInterval, so an interval of 50 spawns every
    // 26 ticks.
    spawnTicks+=2;
    if (spawnTicks>spawnInterval){
      spawnTicks=0;
      // Takes the first free slot; when every slot is busy this spawn is dropped and the count
      // still restarts.
      for (int i = 0; i < obstacleActive.length; i++)
      {
        if (!obstacleActive[i])
        {
          // Enters at the right edge with its y fitted to the tile column under it.
          obstacleX[i] = right-2;
          obstacleY[i] = groundY(obstacleX[i]);
          obstacleOldX[i] = obstacleX[i];
          obstacleOldY[i] = obstacleY[i];
          obstacleActive[i] = true;
          obstacleDirty[i] = true;
          return;
        }
      }
      return;
    }
  }

  /**
   * Обсчет одной итерации игры.
   */
  private  void tick()
  {
    // The order matters: pause and the start pause freeze everything, a finished crash ends the
    // round before the running test, and a crash in progress only repaints so paint can advance
    // the animation.
    if (paused)
    {
      return;
    }

    if (initialPause>0)
    {
      initialPause--;
      return;
    }
    // paint raises crashed, so the animation lasts five drawn frames; at 0 lives the result is
    // shown, otherwise the next key press starts a round.
    if (crashed > 4)
    {
      crashed = -1;
      running = false;
      redraw = true;
      if (lives<=0)
      {
        this.pilot.showResult(score);
      }
      repaint();
      return;
    }
    if (!running)
    {
      return;
    }

    if (crashed  !=  -1)
    {
      repaint();
      return;
    }

    boolean fullRepaint = false;
    boolean found;
    synchronized(scrollControl)
    {
      // Runs at most one step per painted frame, as paint sets refresh.
      if (!refresh) return;
      refresh = false;

      found = updateCar();

      /**
       * Счетчик для увеличения счета.
       */
      scoreTicks++;
      // Each point may queue a narrowing and change the spawn interval through updateSpeed.
      if (scoreTicks>10)
      {
        scoreTicks = 0;
        score++;
        updateSpeed();
        fullRepaint = true;
      }

      updateTrail();

      spawnObstacle();
      // Obstacles move 2 px per tick like the road and are freed once past left-4.
      for (int k = 0; k < obstacleActive.length; k++)
      {
        if (obstacleActive[k])
        {
          obstacleX[k] = obstacleX[k]-2;
          if (obstacleX[k]<left-3-1)
          {
            obstacleActive[k] = false;
          }
          obstacleDirty[k] = true;
        }
      }

      // When a tile has fully left the screen it jumps to right-left, just behind the other; with
      // a width of 94 the left tile first wraps after 47 ticks.
      leftBase -= 2;
      rightBase -= 2;
      if (leftBase<=0-(right-left))
      {
        // incomingTerrain 0 turns the recycled tile into the empty tile. At 1 the empty tile is on
        // screen, so the road narrows by a pixel, that tile switches to flat profile 0, the
        // recycled one gets a random profile, and the screen is redrawn to move the black band. At
        // -1 the tile only gets a random profile 1..7.
        if (incomingTerrain==0)
        {
          leftBase = right-left;
          leftFlip = topEdges.length-1;
          incomingTerrain = 1;
        }
        else if (incomingTerrain==1)
        {
          changeRoad(1);
          rightFlip = 0;
          leftBase = right-left;
          leftFlip = randomRange(topEdges.length-2);
          redraw = true;
          fullRepaint = true;
        }
        else
        {
          leftBase = right-left;
          leftFlip = randomRange(topEdges.length-2);
        }
      }
      // Same three cases for the right tile, with the roles of the two tiles swapped.
      if (rightBase<=0-(right-left))
      {
        if (incomingTerrain==0)
        {
          rightBase = right-left;
          rightFlip = topEdges.length-1;
          incomingTerrain = 1;
        }
        else if (incomingTerrain==1)
        {
          changeRoad(1);
          leftFlip = 0;
          rightBase = right-left;
          rightFlip = randomRange(topEdges.length-2);
          redraw = true;
          fullRepaint = true;
        }
        else
        {
          rightBase = right-left;
          rightFlip = randomRange(topEdges.length-2);
        }
      }
    }
    // A normal step repaints only the road area; a point, a narrowing or a crash repaints
    // everything.
    if (found)
    {
      if (!fullRepaint)
        repaintRegion();
      else
        repaint();
    }else
      repaint();
  }

  /**
   * Returns 1..max, never 0, because the remainder lies in -(max-1)..max-1 before abs. With max =
   * topEdges.length-2 = 7 the random profile is 1..7, so neither flat tile 0 nor the empty last
   * tile is picked. max must be positive; zero throws ArithmeticException.
   */
  int randomRange(int max)
  {
    return  Math.abs(random.nextInt()%max)+1;
  }

  void deactivate()
  {
    // Asks the loop thread to stop; it reads the flag before its next sleep or loop pass.
    if (timer!=null)
    {
      timer.shutdown();
      timer = null;
    }
  }

  /**
   * Goes on with the game that the "End game?" form paused.
   */
  void resume()
  {
    paused = false;
    repaint();
  }

  /**
   * Запускаем анимацию разбитой машины.
   */
  private  void startCollisionCycle()
  {
    // crashed 0 switches paint to the explosion, which raises it each frame.
    crashed = 0;
  }

  public  void keyPressed(int n1, int n2)
  {
    handleInput(n1,n2);
  }

  public  void keyReleased(int n1, int n2)
  {
    // Any release ends the held climb.
    heldAction = -1;
    heldKey = -1;
    // The release of the key that started the round is ignored because resetGame set
    // ignoreRelease.
    if (!ignoreRelease&&(n2 == Canvas.FIRE||n1==Canvas.KEY_NUM5))
    {
      // Starts the post-release sequence, which lifts the car briefly before it falls again.
      moveSteer = 5;
      steerTime = 0;
    }
    ignoreRelease = false;
  }

  private  boolean handleInput(int n1, int n2)
  {
    // While no round runs, any key starts one and does nothing else.
    if (!running)
    {
      resetGame();
      return true;
    }

    // Holding FIRE or 5 restarts the climb from steerTime 5 and unpauses.
    if (n2 == Canvas.FIRE||n1==Canvas.KEY_NUM5)
    {
      paused = false;
      heldAction = n2;
      heldKey = n1;
      steerTime = 5;
    }
    else
    {
      // Key 1 toggles pause; on unpause the counters from the last tick are restored, which undoes
      // a key release handled while paused.
      if (n1==Canvas.KEY_NUM1)
      {
        if (paused)
        {
          steerTime = savedSteerTime;
          moveSteer = savedMoveSteer;
        }
        paused = !paused;
      }
      else
      {
        // Any other key unpauses.
        paused = false;
      }
    }
    return true;
  }

  /**
   * Thread that calls tick every frameDelay ms and, until a delay is fixed, tunes frameDelay
   * toward a measured frame time of 60-85 ms.
   */
  static class GameLoop extends Thread
  {
    /**
     * Cleared by shutdown to end run.
     */
    private  boolean flagged;

    private  final RoadCanvas rc;

    GameLoop(RoadCanvas rc)
    {
      this.rc = rc;
      flagged = true;
    }

    void shutdown()
    {
      flagged = false;
    }

    public  void run()
    {
      while (flagged){

        // Idles without ticking until a round starts.
        if (!rc.running)
        {
          try{
            Thread.sleep(frameDelay);
          }catch (InterruptedException e){
          }

           continue;
        }
        // Ticks until the round ends, then goes back to idling.
        while (true)
        {
          if (!rc.speedFlag)
          {
            // Start of the measured span, which covers tick and the following sleep.
            rc.frameTime = System.currentTimeMillis();
          }

          rc.tick();

          if (!rc.running)
          {
            break;
          }
          try
          {
            // Returns as soon as shutdown was called.
            if (!flagged) return;
            Thread.sleep(frameDelay);
          }
          catch (InterruptedException e){}

          if (!rc.speedFlag)
          {
            rc.frameTime = System.currentTimeMillis()-rc.frameTime;
          }

          // подбор задержки кадра по замеренному времени
          if (rc.initialPause<=0&&Pilot.tunedFrameDelay==-1&&!rc.paused)
          {
            // The casts give a window of 60..85 ms. A frame in it adds its delay to the average; a
            // faster frame raises the delay by 5 up to 100, a slower one lowers it by 5 down to 5,
            // so a 40 ms frame at delay 50 sets 55.
            if (!rc.speedFlag) {
            if (rc.frameTime>=(int)(1000*6.0/100.0)&&rc.frameTime<=(int)(1000*8.5/100.0))
            {
              rc.speedSum+=frameDelay;
              rc.speedCount++;
            }
            else
            {
              boolean incSpeed = rc.frameTime<=(int)(1000*6.0/100.0);
              if (incSpeed)
              {
                frameDelay += 5;
                if (frameDelay>100) frameDelay=100;
              }
              else if (rc.frameTime>=(int)(1000*8.5/100.0))
              {
                frameDelay -= 5;
                if (frameDelay < 5) frameDelay=5;
              }
            }
            rc.slowFrames++;
            // After 31 measured frames the delay is fixed to the mean of the delays that hit the
            // window, or to the current delay if none did. It is stored in Pilot.tunedFrameDelay
            // for later games.
            if (rc.slowFrames > 30)
            {
              rc.speedFlag = true;
              if (rc.speedCount==0){
                Pilot.tunedFrameDelay = frameDelay;
              }
              else
              {
                Pilot.tunedFrameDelay = rc.speedSum/rc.speedCount;
              }
              frameDelay = Pilot.tunedFrameDelay;
            }
            }
          }
        }
      }
    }
  }
}
