package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LevelIndex
{
  /** Reference to the main game class. */
  private GameCanvas game;
  
  /** Current state. */
  public int state = 0;
  
  /** Frame counter. */
  private int frameCount = 0;
  
  /** Base x-coordinates for elements = buttons and rows. */
  private int[] baseX = null;
  
  /** Base y-coordinates for elements = buttons and rows. */
  private int[] baseY = null;
  
  /** Current x-coordinates for elements = buttons and rows. */
  private int[] currentX = null;
  
  /** Current y-coordinates for elements = buttons and rows. */
  private int[] currentY = null;
  
  /** Target x-coordinates for elements = buttons and rows. */
  private int[] targetX = null;
  
  /** Target y-coordinates for elements = buttons and rows. */
  private int[] targetY = null;
  
  /** The level (1-5) where the cursor currently is. */
  public int level = 5;
  
  /** The stage (0-4) where the cursor currently is. */
  public int stage = 2;
  
  /** Icon frame per stage, selects the part of images[19] that is drawn. */
  public int[] iconFrames;
  
  /** Buffer for the text of the selected stage. */
  public StringBuffer textBuffer;
  
  /**
   * Constructor.
   */
  public LevelIndex(GameCanvas game)
  {
    this.baseX=null;
    this.baseY=null;
    this.currentX=null;
    this.currentY=null;
    this.targetX=null;
    this.targetY=null;
    this.stage=2;
    this.level=5;
    // One frame per stage index: 15 = 1+2+3+4+5 stages.
    this.iconFrames=new int[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,12, 13, 14 };
    this.textBuffer=new StringBuffer();
    this.game=game;
    
    System.out.println("MenuQuest()");
    game.statusText="MenuQuest()";
    
    game.loadGame("Game_Quest");
    
    this.baseX=new int[7];
    this.baseY=new int[7];
    this.currentX=new int[7];
    this.currentY=new int[7];
    this.targetX=new int[7];
    this.targetY=new int[7];
    
    this.baseX[0]=0;
    this.baseY[0]=0;
    
    // Row i has i buttons 34 px apart, so each extra button widens the row by 34. Moving each next
    // row 17 px left keeps all rows centred on one axis. Below row 1 the rows are 30 px apart, at
    // y = 26, 56, 86, 116, 146.
    this.baseX[1]=this.baseX[0]+75;
    this.baseY[1]=this.baseY[0]+26;
    
    this.baseX[2]=this.baseX[1]-17;
    this.baseY[2]=this.baseY[1]+26+4;
    
    this.baseX[3]=this.baseX[2]-17;
    this.baseY[3]=this.baseY[2]+26+4;
    
    this.baseX[4]=this.baseX[3]-17;
    this.baseY[4]=this.baseY[3]+26+4;
    
    this.baseX[5]=this.baseX[4]-17;
    this.baseY[5]=this.baseY[4]+26+4;
    
    this.baseX[6]=0;
    this.baseY[6]=178;
  }

  /**
   * Unloads variables and instances.
   */
  public final void release()
  {
    this.baseX=null;
    this.baseY=null;
    this.currentX=null;
    this.currentY=null;
    this.targetX=null;
    this.targetY=null;
    this.iconFrames=null;
    this.textBuffer=null;
  }
  
  ////////////////
  // Transitions
  ////////////////
  
  /**
   * Runs the transition in effect.
   */
  public final void startTransitionIn()
  {
    System.out.println( "MenuQuest:runTransitionIn()" );
    
    this.frameCount=0;
    this.state=2;
    
    for( int i=0; i<=6; i++ )	// last is the info panel
    {
      this.currentX[i]=this.baseX[i];
      this.targetX[i]=this.baseX[i];
      
      this.currentY[i]=this.baseY[i];
      this.targetY[i]=this.baseY[i];
    }
    
    // Every element starts at its base position with only its y pushed off screen, so the
    // transition slides vertically into place. Earlier rows start farther above the screen, which
    // staggers their arrival.
    this.currentY[0]=-22;	// title
    
    this.currentY[1]=-520;
    this.currentY[2]=-390;
    this.currentY[3]=-260;
    this.currentY[4]=-130;
    this.currentY[5]=-26;
    
    // The info panel starts at the bottom edge of the 220 px high screen.
    this.currentY[6]=220;
  }
  
  /**
   * Runs the transition out effect.
   */
  public final void startTransitionOut()
  {
    System.out.println( "MenuClassic:runTransitionOut()" );
    
    this.frameCount=0;
    this.state=3;
        
    this.targetY[0]=-22;	// title
    
    // Rows leave alternately to the right (176) and the left (-176). Their y targets keep the
    // values set by startTransitionIn.
    this.targetX[1]=176;
    this.targetX[2]=-176;
    this.targetX[3]=176;
    this.targetX[4]=-176;
    this.targetX[5]=176;
    
    this.targetY[6]=220; 
  }
  
  /**
   * Select stage.
   * 
   * @param in_level
   * @param in_stage
   */
  public final void selectStage(
    int in_level,
    int in_stage)
  {
    /* save last position.
     */
    int oldLevel, oldStage, iStage;
    
    oldLevel = this.level;
    oldStage = this.stage;
    
    
    /* calculate new position. (update level before!!)
     */
    this.level = Math.max(1, Math.min(in_level, 5));
    
    // Going back to a shorter row lands on its last button, since the old column does not exist
    // there.
    if (this.level < oldLevel)   // when we went BACK
    {
      iStage = Math.min(in_stage, this.level-1);
    }
    else
    {
      iStage = in_stage;
    }
    
    // Clamping uses the new level, so the level must be set first.
    this.stage = Math.max(0, Math.min(iStage, this.level-1));
    
    
    /* keep the old position if the new stage is not available.
     */
    if (this.game.questSolved[stageIndex(this.level, this.stage)] == 0)
    {
      // A stage marked 0 in questSolved cannot be selected, and the cursor stays where it was.
      this.level = oldLevel;
      this.stage = oldStage;
    }
    
    
    /* update game constants.
     */
    this.game.questRow = this.level;
    
    // The level and stage are written out even when the move was refused.
    this.game.questColumn = this.stage;
  }
  
  /**
   * Returns the index of a stage in the quest tables.
   */
  public final static int stageIndex(
    int in_level,
    int in_stage)
  {
    int iIdx = 0;
    
    // Levels 1 to 5 hold 1 to 5 stages, so a level's first index is the count of stages in the
    // levels before it: 0, 1, 3, 6, 10. Level 0 shares the offset of level 1.
    switch (in_level)
    {
      case 0:
      case 1: iIdx =  0;
              break;
              
      case 2: iIdx =  1;
              break;
        
      case 3: iIdx =  3;
              break;
        
      case 4: iIdx =  6;
              break;
        
      case 5: iIdx = 10;
              break;
    }
    
    // The stage is capped at the last stage of its level. For example, level 3 stage 2 gives
    // 3+2=5, and level 5 stage 4 gives 14, the last of the 15 entries.
    return (iIdx + Math.min(in_stage, in_level-1));
  }
  
  ////////////////
  // Update
  ////////////////
  
  /**
   * Executes a logic cycle.
   * 
   * @param g
   */
  public final void paint(Graphics g)
  {
    switch( this.state )
    {
      case 0:		
        this.paintMenu(g);			// viewing menu
        
        break;
      case 2:		// transition in
      case 3:		// transition out
        this.paintTransition(g);
        
        break;
    }
    
    // Counted on every paint call, whatever the state.
    this.frameCount++;
  }

  /**
   * Paints the menu.
   * 
   * @param g
   */
  private final void paintMenu(Graphics g)
  {
    GameRenderer.clipToScreen( g );
    g.setColor( 0xFF0000 );
    
    
    /* title
     */
    g.drawImage( 
      game.gameScreen.images[14], 
      this.currentX[0], 
      this.currentY[0], 
      Graphics.TOP | Graphics.LEFT );
    
    
    /* stage buttons, one row per level
     */
    for (int i=1; i<=5; i++)
    {
      for (int k=0; k<i; k++)
      {
        // setClip replaces the clip, so it is reset before each button. Without this the next
        // button would be clipped to the previous icon cell.
        GameRenderer.clipToScreen(g);
        
        switch (game.questSolved[stageIndex(i, k)])
        {
          case 0:  g.drawImage(game.gameScreen.images[16], this.currentX[i]+k*34, this.currentY[i], Graphics.TOP | Graphics.LEFT);
                   
                   break;
                   
          case 1:  g.drawImage(game.gameScreen.images[17], this.currentX[i]+k*34, this.currentY[i], Graphics.TOP | Graphics.LEFT);
                   
                   break;
            
          case 2:  g.drawImage(game.gameScreen.images[15], this.currentX[i]+k*34, this.currentY[i], Graphics.TOP | Graphics.LEFT);
                                                        
                   g.setClip  ( this.currentX[i]+k*34+2, this.currentY[i]+2, 20, 20 );
                   // images[19] is a vertical strip of 20 px icons. Shifting it up by 20*frame
                   // inside the 20x20 clip shows that frame.
                   g.drawImage( game.gameScreen.images[19],
                                this.currentX[i]+k*34+2, this.currentY[i]+2-( 20*this.iconFrames[stageIndex(i, k)] ), Graphics.TOP | Graphics.LEFT );
            
                   break;
        }
      
        if (this.level == i && this.stage == k)
        {
          /* cursor
           */
          GameRenderer.clipToScreen(g);
          g.drawImage(game.gameScreen.images[18], this.currentX[i]+k*34, this.currentY[i], Graphics.TOP | Graphics.LEFT);
          
          switch (game.questSolved[stageIndex(i, k)])
          {
            case 1:  g.setClip(this.currentX[i]+k*34+2, this.currentY[i]+2, 20, 20);
                     // An offset of 300 shows strip frame 15, the one after the 15 stage frames.
                     g.drawImage( game.gameScreen.images[19], this.currentX[i]+k*34+2, (this.currentY[i]+2)-300, Graphics.TOP | Graphics.LEFT );

                     break;
              
            case 2:  g.setClip(this.currentX[i]+k*34+2, this.currentY[i]+2, 20, 20);
                     g.drawImage( game.gameScreen.images[19], 
                                  this.currentX[i]+k*34+2, (this.currentY[i]+2)-(20*this.iconFrames[stageIndex(i, k)]), Graphics.TOP | Graphics.LEFT );                   

                     break;
          }
        }
      }
    }
    
    
    /* info panel for the stage under the cursor
     */
    GameRenderer.drawTiledImage( 
      g,
      game.gameScreen.images[21],
      this.currentX[6],
      this.currentY[6],
      game.infoBox.baseWidth,
      game.infoBox.baseHeight );

    
    // The panel's text and icons use fixed base positions rather than animated ones, so they are
    // drawn only outside the transition states.
    if (state == 0 || state == 1)
    {
      GameRenderer.clipToScreen(g);
      GameRenderer.fonts[1].draw(g, game.texts[5].toCharArray(), 2, 218, Graphics.BASELINE | Graphics.LEFT, 88);
      GameRenderer.fonts[1].draw(g, game.texts[28].toCharArray(), 174, 218, Graphics.BASELINE | Graphics.RIGHT);
      
      this.textBuffer.setLength(0);
      this.textBuffer.append(game.helpTexts[stageIndex(level, stage)]);
      
      int iY = this.baseY[6]+4;
      
      g.setClip ( 12, (iY-2), 26, 26 );
      g.drawImage( game.gameScreen.images[15], 12, (iY-2), Graphics.TOP | Graphics.LEFT );

      
      switch (game.questSolved[stageIndex(level, stage)])
      {
        case 1:  g.setClip  ( 14, iY, 20, 20 );
                 g.drawImage(game.gameScreen.images[19], 14, iY-300, Graphics.TOP | Graphics.LEFT);
                 
                 GameRenderer.clipToScreen(g);
                 g.drawImage(game.gameScreen.images[22],
                   Math.max(44+GameRenderer.fonts[1].stringWidth(textBuffer.toString().toCharArray())+10, 146), iY+2, Graphics.TOP | Graphics.HCENTER);
                 break;
                 
        case 2:  g.setClip  ( 14, iY, 20, 20 );
                 g.drawImage(game.gameScreen.images[19], 14, iY-(20*this.iconFrames[stageIndex(level, stage)]), Graphics.TOP | Graphics.LEFT);
                 
                 GameRenderer.clipToScreen(g);
                 game.gameScreen.animations[8].draw(
                   g, 0, System.currentTimeMillis(), 
                   Math.max(44+GameRenderer.fonts[1].stringWidth(textBuffer.toString().toCharArray())+10, 146), iY+2*GameRenderer.fonts[1].height, true );
                 break;
      }
      
      
      GameRenderer.fonts[1].draw( g, textBuffer.toString().toCharArray(), 44, iY, Graphics.TOP | Graphics.LEFT );
      
      iY = iY + (GameRenderer.fonts[1].height + GameRenderer.fonts[2].lineSpacing);
      
      GameRenderer.fonts[2].setStyle( 1 );
      GameRenderer.fonts[2].draw (g, new StringBuffer().append(game.texts[97]).append(": ").toString().toCharArray(), 44, iY, Graphics.TOP | Graphics.LEFT);
      GameRenderer.fonts[2].setStyle( 0 );
      
      // A time of 0 or less counts as no recorded time.
      if (game.questTimes[stageIndex(level, stage)] > 0)
      {
        GameRenderer.fonts[2].draw(g, Utils.formatTime(game.questTimes[stageIndex(level, stage)]).toCharArray(), 94, iY, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
        GameRenderer.fonts[2].draw (g, "--:--".toCharArray(), 94, iY, Graphics.TOP | Graphics.LEFT);
      }
    }
  }
  
  /**
   * Executes a transition cycle.
   * 
   * @param g
   */
  private final void paintTransition(Graphics g)
  {
    boolean done = true;
    boolean moved = false;

    // Each element steps toward its target by max(minSpeed, distance/divisor), so it slows as it
    // nears the target. Once the remaining distance is below one step, it jumps onto the target.
    for( int i=0; i<this.currentY.length; i++ )
    {
      int nX = this.targetX[i] - this.currentX[i];  // distance for X
      
      if( nX != 0 )			// unfinished
      {
        // done stays true only if every element was already at its target.
        done = false;
        int step = Math.max( game.menuManager.minSpeed, Math.abs( nX / game.menuManager.xSpeedDivisor ) );
        
        if( Math.abs( nX ) < step )	// end
        {
          this.currentX[i] = this.targetX[i];
        }
        else
        {
          if( nX > 0 )			// towards the 'right'
          {
            this.currentX[i] += step;
            
            // moved records that an element moved this frame and is still inside the visible range: x
            // from -164 to 176, y from -20 to 220.
            if( this.currentX[i] < 176 )
              moved = true;
          }
          else if( nX < 0 )		// towards the 'left'
          {
            this.currentX[i] -= step;
            
            if( this.currentX[i] > -164 )
              moved = true;
          }
        }
      }
      
      int nY = this.targetY[i] - this.currentY[i];  // distance for Y
      
      if( nY != 0 )			// unfinished
      {
        done = false;
        int step = Math.max( game.menuManager.minSpeed, Math.abs( nY / game.menuManager.ySpeedDivisor ) );
        
        if( Math.abs( nY ) < step )	// if distance less than speed
        {
          this.currentY[i] = this.targetY[i];
        }
        else				// if-branching to have speed going towards zero
        {
          if( nY > 0 )			// downwards
          {
            this.currentY[i] += step;
            
            if( this.currentY[i] < 220 )
              moved = true;
          }
          else if( nY < 0 )		// upwards
          {
            this.currentY[i] -= step;
            
            if( this.currentY[i] > -20 )
              moved = true;
          }
        }
      }
    }
    
    // paint after the positions are updated
    this.paintMenu(g);
    
    // nothing moves on screen any more
    if( !moved )
    {
      // When no element that moved this frame is still visible, the transition ends even if the
      // targets are not reached. Elements that have left the screen therefore do not keep it
      // running.
      done = true;
    }
    
    if( done )				// if done, set state to active
    {
      this.state = 0;
    }
  }
}
