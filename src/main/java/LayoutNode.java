/*
 * Builds and draws a tree of interface boxes on a Graphics canvas. Factory methods create nodes of
 * a given kind and link each one into its parent's child list. Setters change sizes, margins,
 * alignment or content and mark the top node dirty. paint on the top node first reruns layout in
 * three recursive passes and then draws the tree depth first: pass 1 measures each node's natural
 * content size and whether it may grow, pass 2 hands offered space to growing children, and pass 3
 * assigns positions from the top down. Input fields keep multi-tap text entry state updated by
 * updateCursor, and scroll boxes clamp their offset in scrollBy.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Data that depends on the kind lives in the inherited int and object slots, whose counts are
 * fixed by the factory that creates the node; for example a text node uses int slots 0 to 4.
 */
public final class LayoutNode extends SlotArray {
	/**
	 * Selects both the layout rules in layoutPass and the drawing in paint: 0 fixed box, 1
	 * overlay, 2 cell, 3 vertical stack, 4 horizontal stack, 6 text, 7 sprite, 9 scroll box, 10
	 * button, 13 input field, 17 tiled frame.
	 */
	private int kind;
	/**
	 * root is the node that receives children created with this node as parent; it equals this
	 * except for buttons and input fields, which point it at their inner node.
	 */
	private LayoutNode parent, root;
	private LayoutNode firstChild, nextSibling;
	/**
	 * Holds DIRTY and VISIBLE, the text alignment bits of STYLE_MASK and the extra bits each
	 * factory passes to createNode.
	 */
	private int flags;
	private short posX, posY;
	/**
	 * Content size without margins; parents lay children out by outer size, which adds the four
	 * margins.
	 */
	private short width, height;
	/**
	 * weightX and weightY are the node's own request to grow; hasWeightX and hasWeightY are
	 * recomputed in pass 1, can also become set on a stack with a growing child, and are what the
	 * parent reads.
	 */
	private short weightX, weightY;
	private short hasWeightX, hasWeightY;
	/**
	 * Space offered by the parent in pass 2 along a growing axis; reset to zero at the start of
	 * pass 1.
	 */
	private short targetWidth, targetHeight;
	private short marginLeft,marginRight,marginBottom,marginTop;
	private int alignment;
	/**
	 * Shared by all nodes as the output of measureBounds, index 0 width and 1 height, so each
	 * caller reads it before the next measurement.
	 */
	private static int[] scratch = new int[2];

	/**
	 * placeX and placeY test LEFT, HCENTER, RIGHT and TOP, VCENTER, BOTTOM in that order, so the
	 * first set bit on an axis wins.
	 */
	private static final int //
			ALIGN_HCENTER = 1, //
			ALIGN_VCENTER = 2, //
			ALIGN_LEFT = 4, //
			ALIGN_RIGHT = 8, //
			ALIGN_TOP = 16, //
			ALIGN_BOTTOM = 32;

	/**
	 * DIRTY is only set on the topmost node by invalidate and only cleared there by relayout.
	 */
	private static final int //
			DIRTY = 65536, //
			VISIBLE = 0x20000, //
			STYLE_MASK = 48;

	/**
	 * Mode bits of a text node, kept in its int slot 3 and read in layoutPass.
	 */
	public static final int WRAPMODE = 256, LINEMODE = 512;

	// option bits of an input field (slot 3)
	static final int TAG_MANUAL_CAPS = 1;
	static final int TAG_CAPS_LOCKED = 2;
	static final int TAG_DIRECT = 4;
	static final int TAG_AUTO_CAPS = 8;
	static final int TAG_NO_DIGITS = 16;
	static final int TAG_NO_SPACE = 32;

	/**
	 * Shared by all factories; a node with a parent marks the tree for relayout here, while the
	 * parentless node from newSized invalidates itself after its slots are filled.
	 */
	private static LayoutNode createNode(int kind, LayoutNode parent, int intSlots, int objectSlots, int extraFlags) {
		LayoutNode node = new LayoutNode(kind, parent, intSlots, objectSlots);
		node.flags |= extraFlags;
		if (parent != null)
			node.invalidate();
		return node;
	}

	private LayoutNode(int kind, LayoutNode parent, int intSlots, int objectSlots) {
		super(intSlots, objectSlots);
		this.kind = kind;
		this.parent = parent;
		root = this;
		if (parent != null) {
			// children are attached to the parent's content node
			this.parent = parent.root;
			// Children go to the end of the list, so siblings lay out and paint in creation order;
			// the walk costs one step per existing sibling.
			if (this.parent.firstChild == null) {
				this.parent.firstChild = this;
			} else {
				LayoutNode last;
				for (last = this.parent.firstChild; last.nextSibling != null; last = last.nextSibling) {
				}
				last.nextSibling = this;
			}
		}
		flags |= VISIBLE;
		// The default centre alignment goes through setAlignment so a stack parent can force its
		// start edge; this also invalidates the tree.
		setAlignment(ALIGN_HCENTER | ALIGN_VCENTER);
	}

	public final void paint(Graphics g) {
		// Only a parentless node acts on relayout; children reach this point with their sizes and
		// positions already computed.
		relayout();
		if ((flags & VISIBLE) == 0)
			return;
		switch (kind) {
		// Fixed boxes and cells draw only their first child.
		case 0: { // fixed-size box
			if (firstChild != null)
				firstChild.paint(g);
		}
		break;
		case 1: // overlapping view
		case 3: // vertical stack
		case 4: { // horizontal stack
			for (LayoutNode c = firstChild; c != null; c = c.nextSibling)
				c.paint(g);
		}
		break;
		case 2: { // cell
			if (firstChild != null)
				firstChild.paint(g);
		}
		break;
		case 6: { // text
			paintText(g);
		}
		break;
		case 7: { // sprite
			getSprite().paint(g);
		}
		break;
		default:
			break;
		case 9: { // scroll box
			// The clip rectangle is copied into locals before it is narrowed, so the original can
			// be reapplied after the content is drawn.
			int clip[] = FontRenderer.getClipState();
			int clipX=clip[0];
			int clipY=clip[1];
			int clipW=clip[2];
			int clipH=clip[3];
			
			final int tx = getInt(0);
			final int ty = getInt(1);
			// Content is clipped to the box's inner area and shifted by the offsets in slots 0 and
			// 1, which scrollBy lowers as dx and dy grow.
			FontRenderer.intersectClip(g,clip, getContentX(), getContentY(), getOuterWidth() - marginLeft - marginRight,
					getOuterHeight() - marginTop - marginBottom);
			FontRenderer.translateClip(g,clip, -tx, -ty);
			if (firstChild != null)
				firstChild.paint(g);
			FontRenderer.translateClip(g,clip, +tx, +ty);
			// rollback clip
			FontRenderer.intersectClip(g,clip, clipX,clipY,clipW,clipH);
		}
		break;
		case 10: { // button
			int c = g.getColor();
			// Slot 1 is the corner radius, slot 2 the border width, slot 3 the border colour and
			// slot 0 the fill colour; the border is a full box with the fill drawn inset over it.
			// For an inner box of 60x20 and border 2 the fill is 56x16 at offset 2,2.
			int round = getInt(1);
			int b = getInt(2);
			if (b > 0) {
				g.setColor(getInt(3));
				if (round > 0)
					g.fillRoundRect(posX + marginLeft, posY + marginTop, firstChild.width, firstChild.height, round, round); // box
				else
					g.fillRect(posX + marginLeft, posY + marginTop, firstChild.width, firstChild.height); // box
			}
			g.setColor(getInt(0));
			if (round > 0)
				g.fillRoundRect(posX + marginLeft + b, posY + marginTop + b, firstChild.width - 2 * b, firstChild.height - 2 * b, round, round);
			else
				g.fillRect(posX + marginLeft + b, posY + marginTop + b, firstChild.width - 2 * b, firstChild.height - 2 * b);
			g.setColor(c);
			firstChild.paint(g);
		}
		break;
		case 13: { // input field with blinking cursor

			int c = g.getColor();
			firstChild.paintText(g);
			// The cursor is placed relative to the text node's outer bottom right corner.
			int text = firstChild.getInt(1);
			int len = FontRenderer.measureTextLength(text, false, false);
			// Bit 0x100000 of slot 0 is set by updateCursor when no character is pending: then a
			// bar one font height tall follows the text; otherwise the last, still changeable
			// character is underlined, measured from its address text + len - 1.
			boolean committed = (getInt(0) & 0x00100000) != 0;
			int x2 = firstChild.posX + firstChild.getOuterWidth();
			int y2 = firstChild.posY + firstChild.getOuterHeight();
			int x1, y1;
			if (committed) {
				// vertical bar behind the text
				x1 = x2;
				y1 = y2 - FontRenderer.getFontHeight(firstChild.getInt(2));
			} else {
				// underline below the last character
				x1 = x2 - FontRenderer.measureLine(text + len - 1, false);
				y1 = y2;
			}
			final int speed = getInt(5);
			// Slot 6 is the blink phase that updateCursor advances modulo the period in slot 5;
			// the cursor shows in the second half of each period. With period 0 the test is phase
			// >= 0, so the cursor stays on.
			if (getInt(6) >= speed >> 1) {
				g.setColor(getInt(4));
				g.drawLine(x1, y1, x2, y2);
			}
			g.setColor(c);
		}
		break;

		case 17: { // frame tiled from a 3x3 sprite
			// Slots 0 to 2 are the column count, row count and tile size from pass 3. Frames form
			// a 3x3 grid numbered row by row: 0, 1, 3 and 4 for top left corner, top edge, left
			// edge and centre; 2 and 5 for the right edge; 6 and 7 for the bottom edge; 8 for the
			// bottom right corner.
			final int cols = getInt(0);
			final int rows = getInt(1);
			final int square = getInt(2);
			AnimatedSprite s = (AnimatedSprite) getObject(0);

			int clip[] = FontRenderer.getClipState();
			int clipX=clip[0];
			int clipY=clip[1];
			int clipW=clip[2];
			int clipH=clip[3];

			// inner area
			int x = getContentX();
			// Each region is clipped to stop before the last tile column or row, so whole tiles
			// that overrun are cut off instead of covering the edge pieces.
			FontRenderer.intersectClip(g,clip, x, getContentY(), width - square, height - square);
			for (int col = 0; col < cols; ++col) {
				int y = posY + marginTop;
				for (int row = 0; row < rows; ++row) {
					int frame;
					if (col == 0)
						frame = (row == 0) ? 0 : 3;
					else
						frame = (row == 0) ? 1 : 4;
					s.setFrame(frame);
					s.setLocation(x, y);
					s.paint(g);
					y += square;
				}
				x += square;
			}

			// bottom edge
			FontRenderer.intersectClip(g,clip, getContentX(), getContentY(), width - square, height);
			// The bottom edge row sits one tile above the bottom and is clipped short of the right
			// column.
			x = posX + marginLeft;
			int bottom = posY + marginTop + height - square;
			for (int col = 0; col < cols; ++col) {
				s.setFrame((col == 0) ? 6 : 7);
				s.setLocation(x, bottom);
				s.paint(g);
				x += square;
			}

			// right edge
			FontRenderer.intersectClip(g,clip, getContentX(), getContentY(), width, height - square);
			// The right edge column is clipped short of the bottom row; the corner is drawn after
			// the original clip is reapplied.
			int right = getContentX() + width - square;
			int y = getContentY();
			for (int row = 0; row < rows; ++row) {
				s.setFrame((row == 0) ? 2 : 5);
				s.setLocation(right, y);
				s.paint(g);
				y += square;
			}
			FontRenderer.intersectClip(g,clip, clipX,clipY,clipW,clipH);

			// bottom right corner
			s.setFrame(8);
			s.setLocation(getContentX() + width - square, getContentY() + height - square);
			s.paint(g);

			// The child is drawn last, on top of the frame.
			if (firstChild != null)
				firstChild.paint(g);
		}
		break;
		}
	}
	
	public final void relayout() {
		if(parent == null)
			for (int i = 0; (flags & DIRTY) != 0 && i < 2; ++i) {
				// Up to two rounds run while DIRTY is set; a wrapped text whose height changes in
				// pass 2 invalidates again, and the second round measures it anew. DIRTY is
				// cleared before the passes so such an invalidation is not lost.
				flags = flags & ~DIRTY;
				this.layoutPass(1);
				this.layoutPass(2);
				this.layoutPass(3);
			}
	}
	
	public final void invalidate() {
		LayoutNode r;
		// Walks parent links to the topmost node, the only one whose relayout acts on the flag.
		for (r = this; r.parent != null; r = r.parent) {
		}
		r.flags |= DIRTY;
	}

	public final void setVisible(boolean b) {
		if (b)
			flags |= VISIBLE;
		else flags &= ~VISIBLE;
	}

	public final int getPosY() {
		return posY;
	}

	private int getOuterWidth() {
		// The sum is cast to short, so an outer size past 32767 wraps to a negative value.
		return (short) (width+marginLeft+marginRight);
	}

	public final int getOuterHeight() {
		return (short) (height+marginTop+marginBottom);
	}

	private int getContentX() {
		return posX + marginLeft;
	}

	private int getContentY() {
		return posY + marginTop;
	}
	
	public final void setWeighted(boolean b) {
		int weight= b ? 1 : 0;
		// Sets both axes together and invalidates only on a real change.
		if (weightX != weight || weightY != weight) {
			weightX = (short) weight;
			weightY = (short) weight;
			invalidate();
		}
	}
	
	public final void setMargins(int left, int right, int top, int bottom) {
		// Values are truncated to short. Parents place children by outer size, so margins enlarge
		// the outer box, except where layout subtracts them from a given size, as fixed boxes and
		// scroll boxes do.
		marginLeft=(short)left;
		marginRight=(short)right;
		marginTop=(short)top;
		marginBottom=(short)bottom;
		invalidate();
	}
	
	public final void setMarginLeft(int left) {
		marginLeft=(short)left;
		invalidate();
	}
	
	public final void setMarginRight(int right) {
		marginRight=(short)right;
		invalidate();
	}
	
	public final void setMarginTop(int top) {
		marginTop=(short)top;
		invalidate();
	}
	

	public final void setMarginBottom(int bottom) {
		marginBottom=(short)bottom;
		invalidate();
	}
	
	public final void setAlignment(int align) {
		// The forced edge depends on the content node this node was attached to, so a later call
		// keeps the same rule.
		if (parent != null) {
			switch (parent.kind) {
			case 3: // vertical stack: children always start at the top
				align = ALIGN_TOP | (align & (ALIGN_HCENTER | ALIGN_LEFT | ALIGN_RIGHT));
				break;
			case 4: // horizontal stack: children always start at the left
				align = ALIGN_LEFT | (align & (ALIGN_VCENTER | ALIGN_TOP | ALIGN_BOTTOM));
				break;
			}
		}
		alignment = align;
		invalidate();
	}

	
	private void placeX(int x) {
		// Position is the running offset x plus the parent's left margin plus a share of the free
		// space in the parent's content width. Example: parent width 100, child outer width 40, x
		// 10, margin 2: LEFT gives 12, HCENTER 42, RIGHT 72. With no horizontal bit set posX keeps
		// its old value.
		if ((alignment & ALIGN_LEFT) != 0)
			posX = (short) (x+parent.marginLeft);
		else if ((alignment & ALIGN_HCENTER) != 0)
			posX = (short) (x + (parent.width-getOuterWidth()) / 2+parent.marginLeft);
		else if ((alignment & ALIGN_RIGHT) != 0)
			posX = (short) (x + (parent.width-getOuterWidth()) +parent.marginLeft);
	}

	private void placeY(int y) {
		if ((alignment & ALIGN_TOP) != 0)
			posY = (short) (y+parent.marginTop);
		else if ((alignment & ALIGN_VCENTER) != 0)
			posY = (short) (y + (parent.height-getOuterHeight()) / 2+parent.marginTop);
		else if ((alignment & ALIGN_BOTTOM) != 0)
			posY = (short) (y + (parent.height-getOuterHeight()) +parent.marginTop);
	}

	private static LayoutNode markNested(LayoutNode node) {
		// Sets flag bit 0x40000 and returns the same node so the call can wrap a factory.
		node.flags |= 0x40000;
		return node;
	}

	public static LayoutNode newSized(int x, int y, int width, int height) {
		// The only factory without a parent: slots 2 and 3 give the position, which pass 3 reads
		// only for a parentless fixed box, and slots 0 and 1 the outer size, from which pass 1
		// subtracts the margins.
		LayoutNode e = createNode(0, null, 4, 0, 10485760);
		e.setInt(2, x);
		e.setInt(3, y);
		e.setInt(0, width);
		e.setInt(1, height);
		e.invalidate();
		return e;
	}

	public static LayoutNode newFixed(LayoutNode parent, int width, int height) {
		LayoutNode e = createNode(0, parent, 2, 0, 10485760);
		e.setInt(0, width);
		e.setInt(1, height);
		return e;
	}

	public static LayoutNode newSprite(LayoutNode parent, int spriteid) {
		LayoutNode e = createNode(7, parent, 0, 1, 10485760);
		e.setObject(0, new AnimatedSprite(spriteid));
		return e;
	}
	
	public final void setSprite(int spriteid) {
		// Replaces the sprite and moves it to the current content corner without invalidating, so
		// the node keeps its measured size until something else invalidates the tree.
		AnimatedSprite sprite = new AnimatedSprite(spriteid);
		setObject(0, sprite);
		getSprite().setLocation(posX+marginLeft, posY+marginTop);
	}

	public final AnimatedSprite getSprite() {
		return ((AnimatedSprite) getObject(0));
	}

	private final void propagateLayout() {
		// Gives each growing child this node's full content size, then runs pass 2 on it; used by
		// kinds whose children share one area.
		for (LayoutNode c = firstChild; c != null; c = c.nextSibling) {
			if (c.hasWeightX > 0)
				c.targetWidth = width;
			if (c.hasWeightY > 0)
				c.targetHeight = height;
			c.layoutPass(2);
		}
	}

	private final void placeChildren() {
		// Places every child at this node's position by its own alignment, then lets it place its
		// own children.
		for (LayoutNode c = firstChild; c != null; c = c.nextSibling) {
			c.placeX(posX);
			c.placeY(posY);
			c.layoutPass(3);
		}
	}

	// pass 1 measures, pass 2 distributes the available space, pass 3 places the nodes
	private final void layoutPass(final int pass) {

		// Pass 1 starts every node from zero, so measured sizes never carry over from an earlier
		// layout.
		if (pass == 1) {
			width = 0;
			height = 0;
			hasWeightX = 0;
			hasWeightY = 0;
			targetWidth = 0;
			targetHeight = 0;
		}
		switch (kind) {
			case 0: { // fixed-size box
				switch (pass) {
					case 1:
						width = (short) (getInt(0)-marginLeft-marginRight);
						height = (short) (getInt(1)-marginTop-marginBottom);
						if (firstChild != null)
							firstChild.layoutPass(1);
						break;
					case 2:
						propagateLayout();
						break;
					case 3:
						// Only the top node takes its position from slots; any other node was
						// placed by its parent before this pass.
						if(parent==null){
							posX=(short)getInt(2);
							posY=(short)getInt(3);
						}
						placeChildren();
						break;
				}
			}
			break;
			case 1: { // overlapping view
				switch (pass) {
					case 1:
						// An overlay grows along the axes chosen in newOverlay; along a fixed axis
						// it is as large as its largest child.
						hasWeightX = (short) (weightX > 0 ? 1 : 0);
						hasWeightY = (short) (weightY > 0 ? 1 : 0);
						for (LayoutNode c = firstChild; c != null; c = c.nextSibling) {
							c.layoutPass(1);
							if (weightX == 0)
								width = (short) Math.max(width, c.getOuterWidth());
							if (weightY == 0)
								height = (short) Math.max(height, c.getOuterHeight());
						}
						break;
					case 2:
						if (weightX > 0)
							width = targetWidth;
						if (weightY > 0)
							height = targetHeight;
						propagateLayout();
						break;
					case 3:
						placeChildren();
						break;
				}
			}
			break;
			case 3: { // vertical stack
				switch (pass) {
					case 1:
						// Slot 0 collects the children's vertical weights, and any growing child
						// makes the stack report vertical growth to its parent. Height is the sum
						// of outer heights, width the largest child unless the stack grows
						// horizontally.
						setInt(0, 0);
						hasWeightX = (short) (weightX > 0 ? 1 : 0);
						for (LayoutNode c = firstChild; c != null; c = c.nextSibling) {
							c.layoutPass(1);
							if (c.hasWeightY > 0) {
								hasWeightY = 1;
								addToInt(0, c.hasWeightY);
							}
							if (hasWeightX == 0)
								width = (short) Math.max(width, c.getOuterWidth());
							height += c.getOuterHeight();
						}
						break;
					case 2: {
						if (hasWeightX > 0)
							width = (short) (targetWidth-marginLeft-marginRight);
						int scale = 0;
						int remainder = 0;
						int totalWeight;
						// Spare height is split into whole units per weight, and leftover pixels
						// go one each to weighted children whose computeSpread rank is below the
						// remainder. Example: 10 spare pixels over three children of weight 1 give
						// scale 3 and remainder 1; ranks are 0, 2, 1, so the first child gets 4
						// and the others 3.
						if ((totalWeight = getInt(0)) > 0) {
							int extra = Math.max(0, targetHeight - height);
							scale = extra / totalWeight;
							remainder = extra % totalWeight;
							height = (short) Math.max(height, targetHeight);
						}
						int rank = 0;
						for (LayoutNode c = firstChild; c != null; c = c.nextSibling) {
							if (c.hasWeightX > 0)
								c.targetWidth = width;
							if (c.hasWeightY > 0) {
								c.targetHeight = (short) (c.height + c.hasWeightY * scale);
								if (computeSpread(rank, totalWeight) < remainder)
									++c.targetHeight;
								++rank;
							}
							c.layoutPass(2);
						}
					}
					break;
					case 3: {
						LayoutNode c = firstChild;
						// Children are stacked from the top: each is placed at the running
						// position, which then advances by its outer height; setAlignment forced
						// TOP, so placeY adds only the stack's top margin.
						short pos = posY;
						while (c != null) {
							c.placeX(posX);
							c.placeY(pos);
							pos += c.getOuterHeight();
							c.layoutPass(3);
							c = c.nextSibling;
						}
					}
					break;
				}
			}
			break;
			case 4: { // horizontal stack
				switch (pass) {
					case 1:
						// Mirror of the vertical stack with the axes swapped: slot 0 sums
						// horizontal weights, widths add up and leftover width is spread the same
						// way.
						setInt(0, 0);
						hasWeightY = (short) (weightY > 0 ? 1 : 0);
						for (LayoutNode c = firstChild; c != null; c = c.nextSibling) {
							c.layoutPass(1);
							if (c.hasWeightX > 0) {
								hasWeightX = 1;
								addToInt(0, c.hasWeightX);
							}
							width += c.getOuterWidth();
							if (hasWeightY == 0)
								height = (short) Math.max(height, c.getOuterHeight());
						}
						break;
					case 2: {
						if (hasWeightY > 0)
							height = (short) (targetHeight-marginTop-marginBottom);
						int scale = 0;
						int remainder = 0;
						int totalWeight;
						if ((totalWeight = getInt(0)) > 0) {
							int extra = Math.max(0, targetWidth - width);
							scale = extra / totalWeight;
							remainder = extra % totalWeight;
							width = (short) Math.max(width, targetWidth);
						}
						int rank = 0;
						for (LayoutNode c = firstChild; c != null; c = c.nextSibling) {
							if (c.hasWeightX > 0) {
								c.targetWidth = (short) (c.width + c.hasWeightX * scale);
								if (computeSpread(rank, totalWeight) < remainder)
									++c.targetWidth;
								++rank;
							}
							if (c.hasWeightY > 0)
								c.targetHeight = height;
							c.layoutPass(2);
						}
					}
					break;
					case 3: {
						LayoutNode c = firstChild;
						short pos = posX;
						while (c != null) {
							c.placeX(pos);
							c.placeY(posY);
							pos += c.getOuterWidth();
							c.layoutPass(3);
							c = c.nextSibling;
						}
					}
					break;
				}
			}
			break;

			case 2: { // cell
				switch (pass) {
					case 1:
						// A cell copies its weights and in pass 2 takes exactly the offered size,
						// whatever its child measured.
						hasWeightX = weightX;
						hasWeightY = weightY;
						if (firstChild != null)
							firstChild.layoutPass(1);
						break;
					case 2:
						width = targetWidth;
						height = targetHeight;
						propagateLayout();
						break;
					case 3:
						placeChildren();
						break;
				}
			}
			break;
			case 7: { // sprite
				switch (pass) {
					case 1:
						AnimatedSprite sprite = getSprite();
						// A sprite's size is its image size; pass 3 moves the sprite to the
						// content corner, so painting needs no position of its own.
						width = (short) sprite.getWidth();
						height = (short) sprite.getHeight();
						break;
					case 2:
						break;
					case 3:
						this.getSprite().setLocation(posX+marginLeft, posY+marginTop);
						break;
				}
			}
			break;
			case 17: { // tiled frame
				switch (pass) {
					case 1:
						// Minimum size is two tiles square, taken from the sprite width for both
						// axes, or the child's outer size if larger; firstChild is used without a
						// check, so a child must exist.
						width = (short) (2*((AnimatedSprite)getObject(0)).getWidth());
						height = width;
						
						firstChild.layoutPass(1);
						width=(short)Math.max(width, firstChild.getOuterWidth());
						height=(short)Math.max(height, firstChild.getOuterHeight());
						break;
					case 2: {
						// The frame offers at least the parent's content size so growing children
						// fill it, then shrinks back to its tile-or-child size for placement and
						// painting.
						targetWidth=(short)Math.max(width,parent.width);
						targetHeight=(short)Math.max(height,parent.height);
						width=targetWidth;
						height=targetHeight;
						propagateLayout();
						short s=(short) (2*((AnimatedSprite)getObject(0)).getWidth());
						width=(short)Math.max(s, firstChild.getOuterWidth());
						height=(short)Math.max(s, firstChild.getOuterHeight());
					}
					break;
					case 3: {
						// Tile counts round down. Example: 8-pixel tiles and a 50x30 frame give 6
						// columns and 3 rows; paint clips the 48x24 inner tiles to 42x22 and puts
						// the edges at 42 and 22.
						int squaresize=((AnimatedSprite)getObject(0)).getHeight();
						int cols=width/squaresize;
						int rows=height/squaresize;
						setInt(0,cols);
						setInt(1,rows);
						setInt(2,squaresize);
						placeChildren();
					}
					break;
				}
			}
			break;
			case 9: { // scroll box
				switch (pass) {
					case 1: {
						// A scroll box grows both ways and takes the offered size minus margins,
						// so its child may end up larger than the box.
						hasWeightX = 1;
						hasWeightY = 1;
						if (firstChild != null)
							firstChild.layoutPass(1);
					}
					break;
					case 2: // adjust
					{
						width = (short) (targetWidth-marginLeft-marginRight);
						height = (short) (targetHeight-marginTop-marginBottom);
						propagateLayout();
					}
					break;
					case 3: // boxes
					{
						placeChildren();
						if (getInt(2) != 0) // is the area still scrollable?
						{
							adjustScrollArrows(true);
							adjustScrollArrows(false);
						}
					}
					break;
				}
			}
			break;
			case 10: { // button
				switch (pass) {
					case 1: {
						if (firstChild != null) {
							firstChild.layoutPass(1);
							width = (short) firstChild.getOuterWidth();
							height = (short) firstChild.getOuterHeight();
						}
					}
					break;
					case 2: // adjust
					{
						propagateLayout();
					}
					break;
					case 3: // boxes
					{
						placeChildren();
					}
					break;
				}
			}
			break;
			case 13: { // input field
				switch (pass) {
					case 1: {
						if (firstChild != null) {
							firstChild.layoutPass(1);
							// An input field takes the size and weights of its text child; pass 2
							// gives that child all the extra space along a growing axis.
							hasWeightX = firstChild.hasWeightX;
							width += firstChild.getOuterWidth();
							hasWeightY = firstChild.hasWeightY;
							height += firstChild.getOuterHeight();
						}
					}
					break;
					case 2: {
						int extraWidth = 0;
						if (hasWeightX > 0) {
							extraWidth = Math.max(0, targetWidth - width);
							width = (short) Math.max(width, targetWidth);
						}
						int extraHeight = 0;
						if (hasWeightY > 0) {
							extraHeight = Math.max(0, targetHeight - height);
							height = (short) Math.max(height, targetHeight);
						}
						if (firstChild != null) {
							if (firstChild.hasWeightX > 0)
								firstChild.targetWidth = (short) (firstChild.width + firstChild.hasWeightX * extraWidth);
							if (firstChild.hasWeightY > 0)
								firstChild.targetHeight = (short) (firstChild.height + firstChild.hasWeightY * extraHeight);
							firstChild.layoutPass(2);
						}
					}
					break;
					case 3: {
						if (firstChild != null) {
							firstChild.placeX(posX);
							firstChild.placeY(posY);
							firstChild.layoutPass(3);
						}
					}
					break;
				}
			}
			break;

			case 6: { // text
				// Slot 0 is the text position, 1 its resolved address, 2 the font, 3 the mode bits
				// and 4 a fixed wrap width, 0 meaning use the offered width.
				int mode = getInt(3);
				switch (pass) {
					case 1: {
						// The node's font replaces the current one only while measuring and is
						// swapped back afterwards.
						int oldfont = FontRenderer.getCurrentFont();
						FontRenderer.setFont(getInt(2));
						// pre-measure
						final int text = getInt(1);
						if ((mode & LINEMODE)!=0) {
							hasWeightX = 1;
							// Line mode fills the offered width; its height is the line height
							// times a short read at the address resolved for the position before
							// the text.
							height = (short) (FontRenderer.getLineHeight()*FontRenderer.readShortAt(FontRenderer.resolveAddress(getInt(0) - 1)));
						} else
							if ((mode & WRAPMODE)!=0) {
								// A wrap width of 0 makes the text grow horizontally and wrap in
								// pass 2; a set width wraps now and shrinks to the measured width
								// if that is narrower.
								width=(short)getInt(4);
								if(width != 0) {FontRenderer.countWrappedLines(text, width);
								} else {
									hasWeightX = 1;
								}
								FontRenderer.measureBounds(text, scratch);
								if (width != 0 && width > (short) scratch[0])
									width = (short) scratch[0];
								height = (short) scratch[1];
							} else {
								// Plain text is as wide as measured and one line tall.
								FontRenderer.measureBounds(text, scratch);
								width = (short) scratch[0];
								height = (short) FontRenderer.getLineHeight();
							}
						FontRenderer.setFont(oldfont);
					}
					break;
					case 2:
						if ((mode & (WRAPMODE | LINEMODE)) != 0) {
							//rewrap:
							if ((mode & WRAPMODE)!=0) {
								// Wraps again at the final width; height is not updated here, and
								// a changed height triggers invalidate so relayout runs a second
								// round.
								if (width == 0)
									width = targetWidth;
								final int oldfont = FontRenderer.getCurrentFont();
								FontRenderer.setFont(getInt(2));
								final int text = getInt(1);
								FontRenderer.countWrappedLines(text, width);
								FontRenderer.measureBounds(text, scratch);
								FontRenderer.setFont(oldfont);
								if(height != scratch[1])invalidate();
							} else width = targetWidth;
						}
						break;
				}
			}
			break;
		}
	}

	// Rank of a weighted child when handing out leftover pixels, alternating between the front and the back.
	private static int computeSpread(int index, int count) {
		// Example with count 4: indices 0, 1, 2, 3 get ranks 0, 2, 3, 1, so a remainder of 2 goes
		// to the first and last child.
		if(index<=((count-1)>>1)) return index<<1;
		return ((count - 1 - index) << 1) + 1;
	}
	
	public static LayoutNode newOverlay(LayoutNode parent, int dir) { 
		LayoutNode e=createNode(1,parent,0,0,4194304);
		// Bit 0 of dir makes the overlay grow horizontally, bit 1 vertically.
		int hor=(dir & 1) != 0 ? 1 : 0;
		int vert=(dir & 2) != 0 ? 1 : 0;
		if (e.weightX != hor || e.weightY != vert) {
			e.weightX = (short) hor;
			e.weightY = (short) vert;
			e.invalidate();
		}
		return e;
		
	}

	public static LayoutNode newFilled(LayoutNode parent) { 
		// A filled cell grows on both axes.
		LayoutNode e=createNode(2,parent,0,0,2097152);
		e.setWeighted(true);
		return e;
	}

	public static LayoutNode newVerticalStack(LayoutNode parent,boolean autosize) { 
		LayoutNode e=createNode(3,parent,1,0,4194304);
		// autosize makes the stack grow on both axes into the offered space.
		e.setWeighted(autosize);
		return e;
	}

	public static LayoutNode newHorizontalStack(LayoutNode parent,boolean autosize) { 
		LayoutNode e=createNode(4,parent,1,0,4194304);
		e.setWeighted(autosize);
		return e;
	}

	public static LayoutNode newText(LayoutNode parent,int textpos, int textstyle) { 
		int align = (textstyle & STYLE_MASK);
		// STYLE_MASK bits of textstyle become the drawing alignment in flags, and only the wrap
		// and line bits go to slot 3; wrap width 0 and font 1 are the defaults.
		LayoutNode e=createNode(6,parent,5,0,1048576 |(( (textstyle&(WRAPMODE|LINEMODE)) != 0)?0:8388608));
		e.flags |= align; 
		e.setText(textpos);
		e.setInt(3, textstyle & (WRAPMODE|LINEMODE));
		e.setInt(4, 0);
		e.setTextStyle(1);
		return e;
	}
	
	public final void setText(int textpos) {
		setInt(0, textpos);
		// Both the position and its resolved address are kept: line mode reads the position again,
		// while measuring and drawing use the address.
		setInt(1, FontRenderer.resolveAddress(textpos));
		invalidate();
	}

	public final void setTextStyle(int style) {
		setInt(2, style);
		invalidate();
	}
	
	private void paintText(Graphics g) {
		int align = flags & STYLE_MASK;
		int oldfont = FontRenderer.getCurrentFont();
		FontRenderer.setFont(getInt(2));
		int text = getInt(1);
		// The outer width is passed as the drawing width limit.
		int width = getOuterWidth();
		FontRenderer.drawText(g, text, posX+marginLeft, posY+marginTop, 0, align, width);
		FontRenderer.setFont(oldfont); // return actual font
	}


	public static LayoutNode newScrollBox(LayoutNode parent, boolean shrink) { 
		LayoutNode e=createNode(9,parent,3,4,2097152);	
		// Bit 31 of slot 2 enables clamping in scrollBy and keeps the slot non-zero, so pass 3
		// updates the arrows; object slots 0 and 1 hold the vertical arrow sprites and 2 and 3 the
		// horizontal ones, each possibly null.
		e.setInt(2, 0x80000000); 
		return e;
		
	}
	
	

	public final int getScrollY() {
		return getInt(1); 
	}

	
	// Scrolls the content; returns true when the position was clamped at an end.
	public final boolean scrollBy(int dx, int dy) {
		boolean clamped = false;
		// Offsets move opposite to dx and dy; only the vertical offset is clamped, between minus
		// the range and that plus content height minus box height.
		addToInt(0, -dx);
		addToInt(1, -dy);

		if ((getInt(2) & 0x80000000) != 0) {
			LayoutNode view = this.root.firstChild;
			if (dy != 0) {
				final AnimatedSprite up = ((AnimatedSprite) getObject(0));
				final AnimatedSprite down = ((AnimatedSprite) getObject(1));
				// Example: range 30, content 160 and box 100 allow offsets from -30 to 30; going
				// past -30 with dy > 0 pins it there and hides the up arrow.
				final int minY = -((getInt(2) & 0x0000ffff));
				int contentHeight =  view.getOuterHeight();
				final int scrollY = getInt(1);
				if (dy > 0 && scrollY <= minY) {
					setInt(1, minY);
					if (up != null)
						up.setVisible(false);
					clamped = true;
				} else if (dy < 0 && scrollY >= minY + (contentHeight - height) ) {
					// Content no taller than the box cannot scroll, so the offset is pinned to the
					// start.
					if(contentHeight>height) {
						setInt(1, minY + (contentHeight - height));
						if (down != null)
							down.setVisible(false);
					} else 
						setInt(1, minY);
					clamped = true;
				} else {
					if (up != null)
						up.setVisible(scrollY > minY);
					if (down != null)
						down.setVisible(scrollY < minY + contentHeight - height);
				}
			}
		}
		return clamped;
	}

	private void adjustScrollArrows(boolean vertical) {
		// Finds where the content starts inside the box from its alignment: centred gives space/2
		// - length/2, end-aligned space - length, otherwise 0. Example: box 100, centred content
		// 160: offset -30, range 30.
		LayoutNode content = root.firstChild;
		AnimatedSprite up = ((AnimatedSprite) getObject(vertical ? 0 : 2));
		AnimatedSprite down = ((AnimatedSprite) getObject(vertical ? 1 : 3));
		int length = vertical ? content.getOuterHeight() : content.getOuterWidth();
		short space = vertical ? height : width;
		int mask = content.alignment & (vertical ? (ALIGN_VCENTER|ALIGN_TOP|ALIGN_BOTTOM) : (ALIGN_HCENTER|ALIGN_LEFT|ALIGN_RIGHT));
		int offset = 0;
		if ((mask & (ALIGN_HCENTER|ALIGN_VCENTER)) != 0)
			offset = space / 2 - length / 2;
		else if ((mask & (ALIGN_RIGHT|ALIGN_BOTTOM)) != 0)
			offset = space - length;
		
		// Only an offset of zero or less updates the range; content smaller than a centred or
		// end-aligned box leaves the stored range as it was.
		if (offset <= 0) { 
			// low 16 bits hold the vertical, bits 16..30 the horizontal scroll range
			if (vertical)
				setInt(2, (~0xffff & getInt(2)) | (-offset));
			else
				setInt(2, (0x8000ffff & getInt(2)) | ((-offset) << 16));
		}
		// Each arrow shows while the offset can still move toward its side.
		int scroll = getInt(vertical ? 1 : 0);

		if (up != null)
			up.setVisible(scroll > offset);
		if (down != null)
			down.setVisible(scroll < offset + length - space);
	}

	public static final LayoutNode newButton(LayoutNode parent, int width, int height, int color) {
		// The button is created first so the fixed inner box of the given size becomes its child;
		// only then is root moved to that box, so later children go inside it and the box sets the
		// button's size.
		LayoutNode e = createNode(10, parent, 4, 0, 10485760);
		// further children go into the inner box
		LayoutNode inner = markNested(newFixed(e, width, height)).root;
		e.root = inner;
		e.setInt(0, color);
		return e;
	}

	public static final LayoutNode newInputField(LayoutNode parent, int inputType, int textpos, int maxLength, int cursorColor) {
		LayoutNode e = createNode(13, parent, 7, 0, 1048576);
		e.flags |= 0x1000000;
		LayoutNode text = markNested(newText(e, textpos, 0));
		text.setTextStyle(6);
		// Slot 0 packs updateCursor's state; this value puts 65535, meaning no key, in the key
		// field, with no tap and no committed bit.
		e.setInt(0, 1048560);
		e.setInt(2, maxLength);
		// Tags 59 set TAG_MANUAL_CAPS, TAG_CAPS_LOCKED, TAG_AUTO_CAPS, TAG_NO_DIGITS and
		// TAG_NO_SPACE; slot 4 is the cursor colour, slots 5 and 6 the blink period and phase.
		e.setInt(3, 59);
		e.setInt(4, 65280);
		e.setInt(5, 0);
		e.setInt(6, 0);
		// The text node becomes the content node.
		e.root = text;
		e.flags &= 0xfeffffff;
		return e;
	}

	public final void setCursor(int color, int blinkPeriod) {
		setInt(4, color);
		setInt(5, blinkPeriod);
	}

	// Multi-tap text entry: slot 0 holds the last key, the tap count and the cursor state, slot 1 the time since the last tap.
	public final void updateCursor(final int key) {
		// Bits 0 to 3 of slot 0 are the tap count, bits 4 to 19 the key index and bit 20 the
		// committed flag.
		int state=getInt(0);
		int idleTime=getInt(1);
		boolean caps = (getInt(3) & TAG_MANUAL_CAPS) != 0;
		boolean direct = (getInt(3) & TAG_DIRECT) != 0;
		int lastKey=(state&0xFFFF0)>>4;
		int tap = state & 0x0f;
		// A tap count of 0 means nothing is pending, so a new character is appended and counts
		// toward the length; otherwise it replaces the last one.
		boolean append = tap == 0;
		boolean committed = append;

		// Idle time and blink phase advance by the frame time on every call; the phase wraps by
		// subtracting the period.
		idleTime += FontRenderer.getFrameTime();
		int speed;
		if ((speed = getInt(5)) > 0) {
			addToInt(6, FontRenderer.getFrameTime());
			int blink;
			if ((blink = getInt(6)) >= speed)
				setInt(6, blink - speed);
		}

		final int maxLength=getInt(2);
		final int text=firstChild.getInt(1);
		final int length = FontRenderer.measureTextLength(text, false, false);
		short ch = -1;
		// Deleting writes a terminator over the last character; ch 0 passes the length check
		// below.
		if (key == 16384) {
			// delete the last character
			if (length > 0) {
				ch = 0;
				tap = 0;
				append = false;
				committed = true;
			}
		} else if (key == 32768 && (getInt(3) & TAG_CAPS_LOCKED) == 0) {
			// toggle caps
			boolean toCaps = !caps;
			// Toggling flips TAG_MANUAL_CAPS and ends any pending tap without writing a character.
			tap = 0;
			if (length < maxLength)
				committed = true;
			int tags = getInt(3);
			if (toCaps)
				setInt(3, tags | TAG_MANUAL_CAPS);
			else
				setInt(3, tags & ~TAG_MANUAL_CAPS);
		} else if (16 <= key && key <= 8192) {
			// Direct mode reads one character per key from a fixed table, with no tap cycling.
			if (direct && length != maxLength) {
				ch = FontRenderer.readUnsignedByteAt(FontRenderer.toShift(key) + 1264 + 1);
			} else if (length != maxLength || !committed) {
				// The first byte of a character table is the number of characters per key,
				// followed by that many bytes for each key index.
				int charTable = caps ? 1212 : 1160;
				final byte charsPerKey = FontRenderer.readByteAt(charTable);
				int keyIndex;
				// A key without an index returns before the state is saved; only the blink phase
				// has advanced.
				if ((keyIndex = FontRenderer.toShift(key)) == -1)
					return;
				int tags = getInt(3);
				// With TAG_NO_DIGITS clear every key passes; with it set, key index 1 is ignored,
				// and index 0 too if TAG_NO_SPACE is also set.
				if ((keyIndex != 0 || (tags & TAG_NO_SPACE) == 0) && keyIndex != 1 || (tags & TAG_NO_DIGITS) == 0) {
					committed = false;
					// Pressing the same key again cycles the tap: with 4 characters per key, 1
					// goes to 2, 3, 4, then back to 1. A different key starts a new character at
					// tap 1 if there is room.
					if (lastKey == keyIndex) {
						tap = tap % charsPerKey + 1;
					} else if (length < maxLength) {
						append = true;
						lastKey = keyIndex;
						tap = 1;
					}
					int autoTags;
					if (((autoTags = getInt(3)) & TAG_AUTO_CAPS) != 0) {
						int newTags;
						boolean upper;
						// Auto caps gives upper case only while the text is empty or its single
						// character is being replaced, so only the first letter is capitalised.
						if (length <= 1 && (length <= 0 || !append)) {
							newTags = autoTags | TAG_MANUAL_CAPS;
							upper = true;
						} else {
							newTags = autoTags & ~TAG_MANUAL_CAPS;
							upper = false;
						}
						setInt(3, newTags);
						charTable = upper ? 1212 : 1160;
					}
					if (lastKey != 65535) {
						// Slots holding 31 are skipped; a space or digit forbidden by the tags
						// falls back to the key's first character.
						final int keyChars = charTable + 1 + charsPerKey * lastKey;
						// 31 marks an unused slot on the key
						for (ch = FontRenderer.readUnsignedByteAt(keyChars + tap - 1); ch == 31; ch = FontRenderer.readUnsignedByteAt(keyChars + tap - 1)) {
							tap = tap % charsPerKey + 1;
						}
						if (ch == 32 && (getInt(3) & TAG_NO_SPACE) != 0 || ch >= 48 && ch <= 57 && (getInt(3) & TAG_NO_DIGITS) != 0) {
							ch = FontRenderer.readUnsignedByteAt(keyChars);
							tap = 1;
						}
					} else {
						// With no key recorded, the last character is rewritten unchanged.
						ch = FontRenderer.readUnsignedByteAt(text + length - 1);
					}
				}
			}
		} else if (tap != 0 && idleTime > 2000 || direct) {
			// tap timed out: commit the current character
			tap = 0;
			committed = true;
		}
		// A committed character counts toward the length; writing is refused when that would
		// exceed maxLength, except for deletion.
		int newlen = length + (committed ? 1 : 0);
		if (ch != -1) {
			if (newlen <= maxLength || ch == 0) {
				// Appending writes at the end and moves the terminator one further; replacing
				// overwrites the pending last character. Either way invalidate remeasures the
				// text.
				FontRenderer.writeChar(text + length + (append ? 0 : -1), (char) ch);
				if (append)
					FontRenderer.writeChar(text + length + 1, '\0');
				invalidate();
			}
			// Idle time restarts whenever a character was produced, so the 2000 timeout counts
			// from the last tap.
			idleTime = 0;
		}
		setInt(0, (committed ? 0x100000 : 0) | lastKey << 4 | tap);
		setInt(1, idleTime);
	}

	public static final LayoutNode newNinePatch(LayoutNode parent, int spriteid) {
		// Passes 1 and 2 of this kind use firstChild without a check, so a child must be added
		// before the first layout.
		LayoutNode e = createNode(17, parent, 3, 1, 2097152);
		e.setObject(0, new AnimatedSprite(spriteid));
		return e;
	}
}
