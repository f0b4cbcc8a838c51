package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// UI element whose behaviour depends on its kind: container, list, icon, filled rectangle,
// text label, badge, wrapped text, grid or text input.
public class Message {
   private static AnimatedSprite cursor = null;
   private short kind;
   private int posX;
   private int posY;
   private int offsetX;
   private int textY;
   private int width;
   private int maxWidth;
   private int maxTextWidth;
   private int height;
   private int padding = 0;
   private int anchorX;
   private Vector children;
   private AnimatedSprite content;
   private int alignment;
   private int colorR;
   private int colorG;
   private int colorB;
   private int textOffset;
   private int fontId;
   private int fontIdAlt;
   private int selectedIndex;
   private int itemHeight;
   private boolean highlightSelection;
   private int textX;
   private int offsetY;
   private int firstLine;
   private AnimatedSprite scrollBar;
   public int topIndex;
   private int scrollOffset;
   private int centered;
   private boolean inlineArrows;
   private byte[] textBuffer;
   private int textBufferOffset;
   private int cursorPos;
   private int maxLength;
   private long lastKeyTime;
   private int lastKey;
   private int repeatCount;
   private int scrollDirection;
   private int lastScrollStep;
   private long scrollStartTime;
   private static int navFlags;
   private int visibleCount;
   private int xShift;
   private int unusedCounter;
   private int[] clipState;

   public Message() {
      navFlags = 0;
      this.offsetX = 0;
      this.offsetY = 0;
   }

   public void paint(Graphics g) {
      if(this.clipState != null) {
         BitmapFont.saveClip(g, this.clipState);
         BitmapFont.setClipRect(g, 0, 0, GameCanvas.getScreenHeight(), GameCanvas.getScreenWidth());
      }

      switch(this.kind) {
      case 1:
         this.paintChildren(g);
         break;
      case 2:
         this.paintList(g);
         break;
      case 3:
         this.paintIcon(g);
         break;
      case 4:
         this.paintFilledRect(g);
         break;
      case 5:
         this.paintText(g);
         break;
      case 6:
         this.paintBadge(g);
         break;
      case 7:
         this.paintWrappedText(g);
         break;
      case 8:
         this.paintGrid(g);
         break;
      case 9:
         this.paintTextInput(g);
         break;
      default:
         break;
      }

      if(this.clipState != null) {
         BitmapFont.restoreClip(g, this.clipState);
      }

   }

   public boolean handleKey(int key) {
      switch(this.kind) {
      case 1:
         return this.handleChildKey(key);
      case 2:
         return this.handleListKey(key);
      case 3:
         return this.ignoreIconKey(key);
      case 4:
         return this.ignoreRectKey(key);
      case 5:
         return this.ignoreLabelKey(key);
      case 6:
         return this.ignoreBadgeKey(key);
      case 7:
         return this.handleScrollKey(key, true);
      case 8:
         return this.handleGridKey(key);
      case 9:
         return this.handleTextKey(key);
      default:
         return false;
      }
   }

   public void update() {
      switch(this.kind) {
      case 1:
         this.tickContainer();
         break;
      case 2:
         this.tickList();
         break;
      case 3:
         this.tickIcon();
         break;
      case 4:
         this.tickRect();
         break;
      case 5:
         this.tickLabel();
         break;
      case 6:
         this.tickBadge();
         break;
      case 7:
         this.animateScroll();
         break;
      case 8:
         this.tickGrid();
         break;
      case 9:
         this.tickTextInput();
         break;
      default:
         break;
      }

   }

   public static void setDirection(int dx, int dy) {
      if(dx == 0) {
         navFlags &= -13;
      } else if(dx == -1) {
         navFlags |= 4;
      } else if(dx == 1) {
         navFlags |= 8;
      }

      if(dy == 0) {
         navFlags &= -4;
      } else if(dy == -1) {
         navFlags |= 1;
      } else if(dy == 1) {
         navFlags |= 2;
      }

   }

   public void setPosition(int newX, int newY) {
      if(newX == -1) {
         newX = this.posX;
      }

      if(newY == -1) {
         newY = this.posY;
      }

      switch(this.kind) {
      case 1:
         this.shiftChildren(newX, newY);
         break;
      case 2:
         this.shiftListChildren(newX, newY);
         break;
      case 3:
         this.moveIcon(newX, newY);
         break;
      case 8:
         this.shiftGrid(newX, newY);
         break;
      default:
         this.posX = newX;
         this.posY = newY;
      }

   }

   public void setVerticalSpan(int top, int bottom) {
      int rangeMin = Math.min(top, bottom);
      int centerY = (Math.abs(bottom - top) >> 1) - (this.height >> 1) + rangeMin;
      if(centerY < rangeMin) {
         this.setPosition(-1, rangeMin);
      } else {
         this.setPosition(-1, centerY);
      }

   }

   public void setSpan(int left, int right) {
      if(this.kind == 2) {
         this.centerWithin(left, right);
      } else {
         int rangeMin = Math.min(left, right);
         int centerX = (Math.abs(right - left) >> 1) - (this.width >> 1) + rangeMin;
         if(centerX < rangeMin) {
            this.setPosition(rangeMin, -1);
         } else {
            this.setPosition(centerX, -1);
         }
      }

   }

   public int getPosX() {
      return this.posX;
   }

   public int getPosY() {
      return this.posY;
   }

   public int getHeight() {
      return this.height;
   }

   public int getWidth() {
      return this.width;
   }

   public static void release() {
      cursor = null;
   }

   public void clear() {
      this.kind = 1;
      this.posX = 0;
      this.posY = 0;
      this.width = GameCanvas.getScreenWidth();
      this.height = GameCanvas.getScreenHeight();
      this.children = new Vector();
   }

   public void add(Message child) {
      child.setPosition(child.getPosX() + this.posX, child.getPosY() + this.posY);
      this.children.addElement(child);
   }

   private void shiftChildren(int newX, int newY) {
      int deltaX = newX - this.posX;
      this.posX = newX;
      int deltaY = newY - this.posY;
      this.posY = newY;
      Enumeration enumeration = this.children.elements();

      while(enumeration.hasMoreElements()) {
         Message child = (Message)enumeration.nextElement();
         child.setPosition(child.getPosX() + deltaX, child.getPosY() + deltaY);
      }

   }

   private void paintChildren(Graphics g) {
      Enumeration enumeration = this.children.elements();

      while(enumeration.hasMoreElements()) {
         Message child = (Message)enumeration.nextElement();
         child.paint(g);
      }

   }

   private boolean handleChildKey(int key) {
      Enumeration enumeration = this.children.elements();

      Message child;
      do {
         if(!enumeration.hasMoreElements()) {
            return false;
         }

         child = (Message)enumeration.nextElement();
      } while(!child.handleKey(key));

      return true;
   }

   private void tickContainer() {
      Enumeration enumeration = this.children.elements();

      while(enumeration.hasMoreElements()) {
         Message child = (Message)enumeration.nextElement();
         child.update();
      }

   }

   public void setSprite(short spriteDef, int startFrame, int x, int y) {
      this.kind = 3;
      this.posX = x;
      this.posY = y;
      this.content = TrackAndFieldScreen.loadSprite(spriteDef);
      this.alignment = startFrame;
      this.width = this.content.width;
      this.height = this.content.height;
      this.content.setPosition(x, y);
   }

   private void paintIcon(Graphics g) {
      int savedX = this.content.x;
      int savedY = this.content.y;
      AnimatedSprite sprite = this.content;
      sprite.x += this.offsetX;
      sprite = this.content;
      sprite.y += this.offsetY;
      this.content.setFrame(this.alignment);
      this.content.render(g);
      this.content.x = savedX;
      this.content.y = savedY;
   }

   private boolean ignoreIconKey(int key) {
      return false;
   }

   private void tickIcon() {
   }

   private void moveIcon(int newX, int newY) {
      this.posX = newX;
      this.posY = newY;
      this.content.setPosition(newX, newY);
   }

   private void paintFilledRect(Graphics g) {
      g.setColor(this.colorR, this.colorG, this.colorB);
      g.fillRect(this.posX + this.offsetX, this.posY + this.offsetY, this.width, this.height);
   }

   private boolean ignoreRectKey(int key) {
      return false;
   }

   private void tickRect() {
   }

   public void setColor(int red, int green, int blue) {
      this.kind = 4;
      this.posX = 0;
      this.posY = 0;
      this.width = GameCanvas.getScreenWidth();
      this.height = GameCanvas.getScreenHeight();
      this.colorR = red;
      this.colorG = green;
      this.colorB = blue;
   }

   public void setRect(int x, int y, int w, int h, int red, int green, int blue) {
      this.kind = 4;
      this.posX = x;
      this.posY = y;
      this.width = w;
      this.height = h;
      this.colorR = red;
      this.colorG = green;
      this.colorB = blue;
   }

   public void setText(int stringId, int fontIdx, int x, int y) {
      this.kind = 5;
      this.posX = x;
      this.posY = y;
      BitmapFont.selectFont(fontIdx);
      this.textOffset = TrackAndFieldScreen.imageIndexFor(stringId);
      this.width = BitmapFont.stringWidth(GameCanvas.sharedData, this.textOffset);
      this.height = BitmapFont.getFontHeight(fontIdx);
      this.fontId = fontIdx;
   }

   public void setTextData(byte[] buffer, int offset, int fontIdx, int x, int y) {
      this.kind = 5;
      this.posX = x;
      this.posY = y;
      BitmapFont.selectFont(fontIdx);
      this.width = BitmapFont.stringWidth(GameCanvas.sharedData, offset);
      this.height = BitmapFont.getFontHeight(fontIdx);
      this.fontId = fontIdx;
      this.textOffset = offset;
   }

   private void paintText(Graphics g) {
      BitmapFont.selectFont(this.fontId);
      BitmapFont.drawString(g, GameCanvas.sharedData, this.textOffset, this.posX + this.offsetX, this.posY + this.offsetY, 0, Graphics.LEFT | Graphics.TOP);
   }

   private boolean ignoreLabelKey(int key) {
      return false;
   }

   public void paintBadge(Graphics g) {
      if(this.textOffset != -1) {
         g.setColor(153, 17, 0);
         g.fillRect(this.posX, this.posY, this.width - 1, this.height - 1);
         g.setColor(0, 0, 0);
         g.drawRect(this.posX, this.posY, this.width - 1, this.height - 1);
         BitmapFont.selectFont(this.fontId);
         BitmapFont.drawString(g, GameCanvas.sharedData, this.textOffset, this.textX, this.textY, 0, Graphics.LEFT | Graphics.TOP);
      }

   }

   private boolean ignoreBadgeKey(int key) {
      return false;
   }

   private void tickBadge() {
   }

   public void show(boolean leftAligned, int stringId) {
      this.kind = 6;
      if(stringId == -1) {
         this.textOffset = -1;
      } else {
         if(leftAligned) {
            this.posX = 0;
         } else {
            this.posX = GameCanvas.getScreenWidth() - 37;
         }

         this.fontId = 1;
         BitmapFont.selectFont(this.fontId);
         this.textOffset = TrackAndFieldScreen.imageIndexFor(stringId);
         this.width = 37;
         this.height = 10;
         this.posY = GameCanvas.getScreenHeight() - this.height;
         int overflow = BitmapFont.stringWidth(GameCanvas.sharedData, this.textOffset) + 4 - this.width;
         if(overflow > 0) {
            this.width += overflow;
            if(!leftAligned) {
               this.posX -= overflow;
            }
         }

         this.textX = (this.width - BitmapFont.stringWidth(GameCanvas.sharedData, this.textOffset)) / 2 + this.posX;
         this.textY = (this.height - BitmapFont.getFontHeight(this.fontId)) / 2 + this.posY;
      }
   }

   public void setTable(int x, int y, int maxWidth, int visibleHeight, int rowHeight) {
      this.kind = 8;
      this.posX = x;
      this.posY = y;
      this.width = 0;
      this.scrollOffset = 0;
      this.maxWidth = maxWidth;
      this.height = visibleHeight;
      this.anchorX = x;
      this.scrollBar = TrackAndFieldScreen.loadSprite((short)38);
      this.xShift = 0;
      this.itemHeight = rowHeight;
      this.children = new Vector();
      this.topIndex = 0;
   }

   public void setTextBox(int stringId, int fontIdx, int x, int y, int maxWidth, int maxHeight, boolean centered) {
      this.setScrollText(stringId, fontIdx, x, y, maxWidth, maxHeight, centered, false);
   }

   public void setScrollText(int stringId, int fontIdx, int x, int y, int maxWidth, int maxHeight, boolean centered, boolean inlineArrows) {
      this.kind = 7;
      this.lastKeyTime = 0L;
      this.scrollDirection = 0;
      this.posX = x;
      this.posY = y;
      this.width = maxWidth;
      this.fontId = fontIdx;
      this.textOffset = TrackAndFieldScreen.imageIndexFor(stringId);
      this.firstLine = 0;
      this.lastScrollStep = 0;
      this.scrollBar = TrackAndFieldScreen.loadSprite((short)38);
      this.children = new Vector();
      if(centered) {
         this.centered = 1;
      } else {
         this.centered = 0;
      }

      this.inlineArrows = inlineArrows;
      BitmapFont.selectFont(fontIdx);
      int lineHeight = BitmapFont.getFontHeight(fontIdx);
      byte[] textData = GameCanvas.sharedData;
      int charIndex = 0;
      byte currentChar = textData[this.textOffset + charIndex];
      int lineStart = 0;
      int lastSpace = 0;

      // Collect line-break positions: explicit newlines, or the last space before the line gets too wide
      while(currentChar != 0) {
         if(currentChar == 32 || currentChar == 10) {
            if(lastSpace != lineStart) {
               int lineWidth = BitmapFont.textWidth(textData, this.textOffset, lineStart, charIndex);
               if(lineWidth > maxWidth) {
                  this.children.addElement(new Integer(lastSpace));
                  lineStart = lastSpace;
               }
            }

            lastSpace = charIndex;
         }

         if(currentChar == 10) {
            this.children.addElement(new Integer(charIndex));
            lineStart = charIndex;
            lastSpace = charIndex;
         }

         ++charIndex;
         currentChar = textData[this.textOffset + charIndex];
      }

      if(lastSpace != lineStart && BitmapFont.textWidth(textData, this.textOffset, lineStart, charIndex) > maxWidth) {
         this.children.addElement(new Integer(lastSpace));
      }

      this.children.addElement(new Integer(charIndex));
      this.height = Math.min(maxHeight, lineHeight * this.children.size());
      this.visibleCount = 0;
   }

   private void paintWrappedText(Graphics g) {
      BitmapFont.selectFont(this.fontId);
      int lineHeight = BitmapFont.getFontHeight(this.fontId);
      int lineIndex = 0;
      int lineStart = 0;
      boolean hiddenBelow = false;
      this.visibleCount = 0;
      Enumeration enumeration = this.children.elements();

      while(enumeration.hasMoreElements()) {
         int lineEnd = ((Integer)enumeration.nextElement()).intValue();
         if(lineIndex < this.firstLine || lineIndex - this.firstLine >= this.height / lineHeight) {
            hiddenBelow = true;
         } else {
            int lineX = this.posX;
            if(this.centered == 1) {
               int lineWidth = BitmapFont.textWidth(GameCanvas.sharedData, this.textOffset, lineStart, lineEnd);
               lineX = (this.width - lineWidth) / 2 + this.posX;
            }

            BitmapFont.drawText(g, GameCanvas.sharedData, this.textOffset, lineX, this.posY + (lineIndex - this.firstLine) * lineHeight, lineStart, lineEnd);
            hiddenBelow = false;
            ++this.visibleCount;
         }

         lineStart = lineEnd + 1;
         ++lineIndex;
      }

      if(this.firstLine != 0) {
         if(this.inlineArrows) {
            this.scrollBar.setPosition(this.posX + (this.width >> 1) - (this.scrollBar.width >> 1) - 3, this.posY + this.visibleCount * lineHeight - 1);
         } else {
            this.scrollBar.setPosition(this.posX + (this.width >> 1) - (this.scrollBar.width >> 1), this.posY - 1 - this.scrollBar.height);
         }

         this.scrollBar.setFrame(0);
         this.scrollBar.render(g);
      }

      if(hiddenBelow) {
         if(this.inlineArrows) {
            this.scrollBar.setPosition(this.posX + (this.width >> 1) - (this.scrollBar.width >> 1) + 3, this.posY + this.visibleCount * lineHeight + 1);
         } else {
            this.scrollBar.setPosition(this.posX + (this.width >> 1) - (this.scrollBar.width >> 1), this.posY + this.visibleCount * lineHeight + 1);
         }

         this.scrollBar.setFrame(1);
         this.scrollBar.render(g);
      }

   }

   private boolean handleScrollKey(int key, boolean interactive) {
      if(key != 1 && key != 64) {
         if(key != 2 && key != 4096) {
            return false;
         } else {
            ++this.firstLine;
            if((this.children.size() - this.firstLine + 1) * BitmapFont.getFontHeight(this.fontId) <= this.height) {
               --this.firstLine;
               return false;
            } else {
               if(interactive) {
                  this.scrollDirection = 2;
                  this.scrollStartTime = System.currentTimeMillis();
               }

               return true;
            }
         }
      } else {
         --this.firstLine;
         if(this.firstLine < 0) {
            this.firstLine = 0;
            return false;
         } else {
            if(interactive) {
               this.scrollDirection = 1;
               this.scrollStartTime = System.currentTimeMillis();
            }

            return true;
         }
      }
   }

   private void animateScroll() {
      if(navFlags == 0) {
         this.scrollDirection = 0;
         this.lastScrollStep = 0;
      }

      // While the key stays held, scrolling accelerates with the elapsed time
      if((this.scrollDirection & navFlags) != 0) {
         int elapsed = (int)(System.currentTimeMillis() - this.scrollStartTime);
         int step = elapsed + (elapsed * elapsed >> 11) >> 8;
         int stepDelta = step - this.lastScrollStep;
         if(stepDelta > this.visibleCount / 2) {
            stepDelta = this.visibleCount / 2;
            this.visibleCount = 0;
         }

         while(stepDelta-- > 0 && this.handleScrollKey(this.scrollDirection, false)) {
            ;
         }

         this.lastScrollStep = step;
      }

   }

   public void setScrollList(Vector items, int x, int y, int height, int visibleHeight, boolean compact) {
      this.setList(items, x, y, height, visibleHeight, compact, true);
   }

   public void setList(Vector items, int x, int y, int height, int visibleHeight, boolean compact, boolean highlightSelection) {
      this.kind = 2;
      this.posX = x;
      this.posY = y;
      this.itemHeight = height;
      this.children = items;
      this.topIndex = 0;
      this.selectedIndex = 0;
      this.xShift = 0;
      this.unusedCounter = 0;
      this.highlightSelection = highlightSelection;
      this.scrollBar = TrackAndFieldScreen.loadSprite((short)38);
      int totalHeight = items.size() * height;
      this.height = Math.min(totalHeight, visibleHeight);
      if(compact && visibleHeight < totalHeight) {
         this.height = (visibleHeight - (this.scrollBar.height - 1) * 2) / height * height + this.scrollBar.height * 2;
      }

      if(cursor == null) {
         cursor = TrackAndFieldScreen.loadSprite((short)39);
      }

      this.width = 0;
      Enumeration enumeration = items.elements();

      while(enumeration.hasMoreElements()) {
         Message item = (Message)enumeration.nextElement();
         if(this.width < item.getWidth()) {
            this.width = item.getWidth();
         }
      }

      this.width += cursor.width + 3;
      int index = 0;

      Message item;
      for(Enumeration itemEnumeration = this.children.elements(); itemEnumeration.hasMoreElements(); item.setPosition(x + cursor.width + 3, y + height * index++)) {
         item = (Message)itemEnumeration.nextElement();
      }

   }

   public int getSelected() {
      return this.selectedIndex;
   }

   public void setSelected(int index) {
      int visibleRows = this.height;
      if(this.children.size() * this.itemHeight > visibleRows) {
         visibleRows -= this.scrollBar.height * 2;
      }

      if(index < this.topIndex) {
         this.topIndex = index;
      } else if(index >= this.topIndex + visibleRows / this.itemHeight) {
         this.topIndex += index - (this.topIndex + visibleRows / this.itemHeight - 1);
      }

      this.selectedIndex = index;
   }

   private void shiftListChildren(int newX, int newY) {
      int deltaX = newX - this.posX;
      int deltaY = newY - this.posY;
      this.posX = newX;
      this.posY = newY;
      Enumeration enumeration = this.children.elements();

      while(enumeration.hasMoreElements()) {
         Message child = (Message)enumeration.nextElement();
         child.setPosition(child.getPosX() + deltaX, child.getPosY() + deltaY);
      }

   }

   private void centerWithin(int left, int right) {
      int shiftX = 0 - 0;
      int contentWidth = this.width - shiftX;
      int rangeMin = Math.min(left, right);
      int centerX = (Math.abs(right - left) >> 1) - (contentWidth >> 1) + rangeMin;
      if(centerX < rangeMin) {
         this.setPosition(rangeMin - shiftX, -1);
      } else {
         this.setPosition(centerX - shiftX, -1);
      }

   }

   private void paintList(Graphics g) {
      int[] savedClip = new int[6];
      int cursorOffset = 0;
      int visibleArea = this.height;
      int totalItems = this.children.size() * this.itemHeight;
      if(totalItems > visibleArea) {
         visibleArea -= this.scrollBar.height * 2;
         cursorOffset = this.scrollBar.height;
      }

      int listIndex = 0;
      int labelOffsetX = this.posX + cursor.width + 3;
      if(this.topIndex != 0 || this.topIndex + visibleArea / this.itemHeight < this.children.size()) {
         this.scrollBar.setPosition((labelOffsetX + this.posX + this.width - cursor.width) / 2 + this.xShift, this.posY);
         this.scrollBar.setFrame(0);
         this.scrollBar.render(g);
         this.scrollBar.setPosition((labelOffsetX + this.posX + this.width - cursor.width) / 2 + this.xShift, this.posY + this.height - this.scrollBar.height);
         this.scrollBar.setFrame(1);
         this.scrollBar.render(g);
      }

      BitmapFont.saveClip(g, savedClip);
      int clipHeight = this.height;
      if(totalItems > visibleArea) {
         BitmapFont.intersectClip(g, this.posX, this.posY + this.scrollBar.height, this.width, this.height - this.scrollBar.height * 2 - 1);
         clipHeight -= this.scrollBar.height;
      } else {
         BitmapFont.intersectClip(g, this.posX, this.posY, this.width, this.height - 1);
      }

      try {
         while(cursorOffset < clipHeight) {
            Message item = (Message)this.children.elementAt(this.topIndex + listIndex);
            int itemY = this.posY + cursorOffset;
            int arrowOffset = 0;
            if(this.highlightSelection && this.topIndex + listIndex == this.selectedIndex) {
               // The cursor is drawn outside the list clip, then the clip is narrowed again
               BitmapFont.restoreClip(g, savedClip);
               int cursorY = itemY + (item.getHeight() - cursor.height) / 2 + arrowOffset;
               cursor.setPosition(this.posX, cursorY);
               cursor.render(g);
               if(totalItems > visibleArea) {
                  BitmapFont.intersectClip(g, this.posX, this.posY + this.scrollBar.height, this.width, this.height - this.scrollBar.height * 2 - 1);
               } else {
                  BitmapFont.intersectClip(g, this.posX, this.posY, this.width, this.height - 1);
               }
            }

            item.setVerticalSpan(itemY, itemY + this.itemHeight);
            item.paint(g);
            cursorOffset += this.itemHeight;
            ++listIndex;
         }
      } catch (ArrayIndexOutOfBoundsException ignored) {
         ;
      }

      BitmapFont.restoreClip(g, savedClip);
   }

   private void tickList() {
      Enumeration enumeration = this.children.elements();

      while(enumeration.hasMoreElements()) {
         Message child = (Message)enumeration.nextElement();
         child.update();
      }

   }

   private boolean handleTextKey(int key) {
      boolean sameKey;
      if(this.lastKeyTime == 0L) {
         sameKey = false;
         this.repeatCount = 0;
      } else {
         sameKey = true;
         if(key == this.lastKey) {
            ++this.repeatCount;
         } else {
            ++this.cursorPos;
            this.repeatCount = 0;
         }
      }

      if(this.cursorPos > this.maxLength) {
         this.cursorPos = this.maxLength;
      }

      this.lastKey = key;
      this.lastKeyTime = System.currentTimeMillis();
      if(this.cursorPos < this.maxLength) {
         // Multi-tap entry: repeated presses of the same key cycle through its characters
         switch(key) {
         case 16:
            if(this.repeatCount % 2 == 1) {
               this.textBuffer[this.textBufferOffset + this.cursorPos] = 48;
            } else {
               this.textBuffer[this.textBufferOffset + this.cursorPos] = 32;
            }
            break;
         case 32:
            this.textBuffer[this.textBufferOffset + this.cursorPos] = 49;
            break;
         case 64:
            if(this.repeatCount % 4 == 3) {
               this.textBuffer[this.textBufferOffset + this.cursorPos] = 50;
            } else {
               this.textBuffer[this.textBufferOffset + this.cursorPos] = (byte)(97 + this.repeatCount % 4);
            }
            break;
         case 128:
            if(this.repeatCount % 4 == 3) {
               this.textBuffer[this.textBufferOffset + this.cursorPos] = 51;
            } else {
               this.textBuffer[this.textBufferOffset + this.cursorPos] = (byte)(100 + this.repeatCount % 4);
            }
            break;
         case 256:
            if(this.repeatCount % 4 == 3) {
               this.textBuffer[this.textBufferOffset + this.cursorPos] = 52;
            } else {
               this.textBuffer[this.textBufferOffset + this.cursorPos] = (byte)(103 + this.repeatCount % 4);
            }
            break;
         case 512:
            if(this.repeatCount % 4 == 3) {
               this.textBuffer[this.textBufferOffset + this.cursorPos] = 53;
            } else {
               this.textBuffer[this.textBufferOffset + this.cursorPos] = (byte)(106 + this.repeatCount % 4);
            }
            break;
         case 1024:
            if(this.repeatCount % 5 == 4) {
               this.textBuffer[this.textBufferOffset + this.cursorPos] = -127;
            } else if(this.repeatCount % 5 == 3) {
               this.textBuffer[this.textBufferOffset + this.cursorPos] = 54;
            } else {
               this.textBuffer[this.textBufferOffset + this.cursorPos] = (byte)(109 + this.repeatCount % 5);
            }
            break;
         case 2048:
            if(this.repeatCount % 5 == 4) {
               this.textBuffer[this.textBufferOffset + this.cursorPos] = 55;
            } else {
               this.textBuffer[this.textBufferOffset + this.cursorPos] = (byte)(112 + this.repeatCount % 5);
            }
            break;
         case 4096:
            if(this.repeatCount % 4 == 3) {
               this.textBuffer[this.textBufferOffset + this.cursorPos] = 56;
            } else {
               this.textBuffer[this.textBufferOffset + this.cursorPos] = (byte)(116 + this.repeatCount % 4);
            }
            break;
         case 8192:
            if(this.repeatCount % 5 == 4) {
               this.textBuffer[this.textBufferOffset + this.cursorPos] = 57;
            } else {
               this.textBuffer[this.textBufferOffset + this.cursorPos] = (byte)(119 + this.repeatCount % 5);
            }
            break;
         case 16384:
            this.lastKeyTime = 0L;
            break;
         case 65536:
            this.lastKeyTime = 0L;
            if(!sameKey) {
               return false;
            }
            break;
         default:
            this.lastKeyTime = 0L;
            return false;
         }

         if(this.lastKeyTime != 0L) {
            this.textBuffer[this.textBufferOffset + this.cursorPos + 1] = 0;
         }
      } else if(key != 16384) {
         return false;
      }

      if(key == 16384) {
         --this.cursorPos;
         if(this.cursorPos < 0) {
            this.cursorPos = 0;
         }

         this.textBuffer[this.textBufferOffset + this.cursorPos] = 0;
         this.lastKeyTime = 0L;
      }

      BitmapFont.selectFont(this.fontId);
      this.width = BitmapFont.stringWidth(this.textBuffer, this.textBufferOffset);
      BitmapFont.selectFont(this.fontIdAlt);
      if(this.width > this.maxWidth || BitmapFont.stringWidth(this.textBuffer, this.textBufferOffset) > this.maxTextWidth) {
         if(key == 16) {
            --this.cursorPos;
         }

         this.textBuffer[this.textBufferOffset + this.cursorPos] = 0;
         BitmapFont.selectFont(this.fontId);
         this.width = BitmapFont.stringWidth(this.textBuffer, this.textBufferOffset);
         this.lastKeyTime = 0L;
      }

      return true;
   }

   public void setInput(int fontId, byte[] outputBuffer, int outputOffset, int maxLen, int maxWidth, int fontIdAlt, int maxTextWidth, int x, int y) {
      this.kind = 9;
      this.posX = x;
      this.posY = y;
      this.width = 0;
      this.maxWidth = maxWidth;
      this.maxTextWidth = maxTextWidth;
      this.fontId = fontId;
      this.fontIdAlt = fontIdAlt;
      this.height = BitmapFont.getFontHeight(fontId) + 3 + 1 + BitmapFont.getFontHeight(1);
      this.textBuffer = outputBuffer;
      this.textBufferOffset = outputOffset;
      this.repeatCount = 0;
      this.lastKeyTime = 0L;
      this.lastKey = 0;
      this.maxLength = maxLen;
      outputBuffer[outputOffset + maxLen] = 0;
      this.cursorPos = BitmapFont.stringLength(outputBuffer, outputOffset);
   }

   public void paintTextInput(Graphics g) {
      int lineHeight = BitmapFont.getFontHeight(this.fontId);
      BitmapFont.selectFont(this.fontId);
      BitmapFont.drawString(g, this.textBuffer, this.textBufferOffset, this.posX, this.posY, 0, Graphics.LEFT | Graphics.TOP);
      // Blinking cursor underline
      if((System.currentTimeMillis() >> 9) % 2L == 0L) {
         int cursorWidth = BitmapFont.charWidth((byte)104);
         int cursorX = this.posX + BitmapFont.textWidth(this.textBuffer, this.textBufferOffset, 0, this.cursorPos);
         g.setColor(16777215);
         g.fillRect(cursorX, this.posY + lineHeight, cursorWidth, 3);
      }

      if(this.cursorPos != 0) {
         BitmapFont.selectFont(1);
         BitmapFont.drawString(g, this.textBuffer, TrackAndFieldScreen.imageIndexFor(120), this.posX, this.posY + lineHeight + 4, 0, Graphics.LEFT | Graphics.TOP);
      }

   }

   private void tickTextInput() {
      // A pending character is committed one second after the last key press
      if(this.lastKeyTime != 0L && this.lastKeyTime + 1000L < System.currentTimeMillis()) {
         if(this.cursorPos < this.maxLength) {
            ++this.cursorPos;
         }

         this.lastKeyTime = 0L;
      }

   }

   public void paintGrid(Graphics g) {
      Message selectedCell = null;
      int maxRows = 0;
      int[] savedClip = new int[6];
      BitmapFont.saveClip(g, savedClip);
      BitmapFont.intersectClip(g, this.posX, this.posY, this.width + 1, this.height + 1);
      Enumeration columns = this.children.elements();

      while(columns.hasMoreElements()) {
         Vector column = (Vector)columns.nextElement();
         int currentX = 0;
         int currentY = 0;
         if(column.size() > maxRows) {
            maxRows = column.size();
         }

         try {
            while(currentX < this.height) {
               Message cell = (Message)column.elementAt(this.topIndex + currentY);
               int cellX = cell.getPosX();
               cell.setPosition(cellX + this.scrollOffset, this.posY + currentX + (this.itemHeight - cell.height >> 1));
               cell.paint(g);
               cell.setPosition(cellX, -1);
               currentX += this.itemHeight;
               ++currentY;
            }
         } catch (ArrayIndexOutOfBoundsException ignored) {
            ;
         }
      }

      BitmapFont.restoreClip(g, savedClip);
      if(this.topIndex != 0) {
         this.scrollBar.setPosition(this.posX + (this.width >> 1) - (this.scrollBar.width >> 1) + this.xShift, this.posY - this.scrollBar.height / 2 - 3);
         this.scrollBar.setFrame(0);
         this.scrollBar.render(g);
      }

      Vector firstColumn = (Vector)this.children.elementAt(0);
      selectedCell = (Message)firstColumn.elementAt(firstColumn.size() - 1);
      selectedCell.setVerticalSpan(10, this.itemHeight + 10);
      int totalItems = firstColumn.size() - this.topIndex - 1;
      if(totalItems * this.itemHeight + (selectedCell.getPosY() + selectedCell.getHeight() - 10) > this.height + 3) {
         this.scrollBar.setPosition(this.posX + (this.width >> 1) - (this.scrollBar.width >> 1) + this.xShift, this.posY + this.height - this.scrollBar.height / 2 + 4);
         this.scrollBar.setFrame(1);
         this.scrollBar.render(g);
      }

      if(this.scrollOffset < 0) {
         this.scrollBar.setPosition(this.posX, this.posY + (this.height >> 1) - (this.scrollBar.height >> 1));
         this.scrollBar.setFrame(2);
         this.scrollBar.render(g);
      }

      if(this.scrollOffset + this.width >= this.maxWidth) {
         this.scrollBar.setPosition(this.posX + this.maxWidth - this.scrollBar.width, this.posY + (this.height >> 1) - (this.scrollBar.height >> 1));
         this.scrollBar.setFrame(3);
         this.scrollBar.render(g);
      }

   }

   private boolean handleGridKey(int key) {
      if(key == 1 || key == 64) {
         if(this.topIndex > 0) {
            --this.topIndex;
            return true;
         }
      } else if(key != 2 && key != 4096) {
         if(key == 4 || key == 256) {
            if(this.scrollOffset < 0) {
               this.scrollOffset += 20;
               return true;
            }
         } else if((key == 8 || key == 1024) && this.scrollOffset + this.width >= this.maxWidth) {
            this.scrollOffset -= 20;
            return true;
         }
      } else {
         Vector firstColumn = (Vector)this.children.elementAt(0);
         Message selectedCell = (Message)firstColumn.elementAt(firstColumn.size() - 1);
         selectedCell.setVerticalSpan(10, this.itemHeight + 10);
         int totalItems = firstColumn.size() - this.topIndex - 1;
         if(totalItems * this.itemHeight + (selectedCell.getPosY() + selectedCell.getHeight() - 10) > this.height + 3) {
            ++this.topIndex;
            return true;
         }
      }

      Enumeration columns = this.children.elements();

      while(columns.hasMoreElements()) {
         Enumeration itemEnumeration = ((Vector)columns.nextElement()).elements();

         while(itemEnumeration.hasMoreElements()) {
            Message item = (Message)itemEnumeration.nextElement();
            if(item.handleKey(key)) {
               return true;
            }
         }
      }

      return false;
   }

   public void addColumn(Vector items, int x, boolean centered) {
      int maxWidth = 0;
      Enumeration enumeration = items.elements();

      while(enumeration.hasMoreElements()) {
         int itemWidth = ((Message)enumeration.nextElement()).getWidth();
         if(itemWidth > maxWidth) {
            maxWidth = itemWidth;
         }
      }

      int minX = this.posX - this.anchorX;
      int maxX = minX + this.width;
      if(centered) {
         int halfWidth = maxWidth / 2;
         int extraPixel = maxWidth & 1;
         if(x - halfWidth < minX) {
            minX = x - halfWidth;
         }

         if(x + halfWidth + extraPixel > maxX) {
            maxX = x + halfWidth + extraPixel;
         }
      } else {
         if(x < minX) {
            minX = x;
         }

         if(x + maxWidth > maxX) {
            maxX = x + maxWidth;
         }
      }

      if(minX < 0) {
         this.posX = this.anchorX + minX;
      }

      this.width = maxX - minX;
      enumeration = items.elements();

      while(enumeration.hasMoreElements()) {
         Message item = (Message)enumeration.nextElement();
         int itemWidth = item.getWidth();
         if(centered) {
            item.setPosition(this.anchorX + x - (itemWidth >> 1), -1);
         } else {
            item.setPosition(this.anchorX + x, -1);
         }
      }

      this.children.addElement(items);
   }

   private void tickGrid() {
      Enumeration enumeration = this.children.elements();

      while(enumeration.hasMoreElements()) {
         Vector items = (Vector)enumeration.nextElement();
         Enumeration itemEnumeration = items.elements();

         while(itemEnumeration.hasMoreElements()) {
            Message message = (Message)itemEnumeration.nextElement();
            message.update();
         }
      }

   }

   private void shiftGrid(int newX, int newY) {
      int deltaX = newX - this.posX;
      this.posX = newX;
      this.posY = newY;
      Enumeration enumeration = this.children.elements();

      while(enumeration.hasMoreElements()) {
         Vector items = (Vector)enumeration.nextElement();
         Enumeration itemEnumeration = items.elements();

         while(itemEnumeration.hasMoreElements()) {
            Message message = (Message)itemEnumeration.nextElement();
            message.setPosition(message.getPosX() + deltaX, -1);
         }
      }

   }

   public void setOffset(int shift) {
      this.xShift = shift;
   }

   public int getScroll() {
      return this.xShift;
   }

   private boolean handleListKey(int key) {
      int visibleRows = this.height;
      if(this.children.size() * this.itemHeight > visibleRows) {
         visibleRows -= this.scrollBar.height * 2;
      }

      if(key != 1 && key != 64) {
         if(key != 2 && key != 4096) {
            Enumeration enumeration = this.children.elements();

            while(enumeration.hasMoreElements()) {
               Message item = (Message)enumeration.nextElement();
               if(item.handleKey(key)) {
                  return true;
               }
            }

            return false;
         } else {
            ++this.selectedIndex;
            if(this.selectedIndex >= this.children.size()) {
               this.selectedIndex = 0;
               this.topIndex = 0;
            } else if(this.selectedIndex >= this.topIndex + visibleRows / this.itemHeight) {
               ++this.topIndex;
            }

            return true;
         }
      } else {
         --this.selectedIndex;
         if(this.selectedIndex < 0) {
            this.selectedIndex = this.children.size() - 1;
            this.topIndex = this.selectedIndex - (visibleRows / this.itemHeight - 1);
            if(this.topIndex < 0) {
               this.topIndex = 0;
            }
         } else if(this.selectedIndex < this.topIndex) {
            this.topIndex = this.selectedIndex;
         }

         return true;
      }
   }

   private void tickLabel() {
   }
}
