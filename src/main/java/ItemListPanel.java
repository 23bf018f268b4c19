/*
 * Draws a Form's items as an animated icon showcase. paintItem paints each item's image, one of
 * three frames chosen by the static selectedFrame, and its animation; paintLabel paints the item's
 * text. On screens taller than 160 pixels, each image paint shrinks a grid of black cells that
 * uncovers the image, moves a 16-point orange trail counterclockwise around its border and draws a
 * three-box frame indicator. When the trail's head reaches the top-left corner, setFrame advances
 * the frame and lays the form out again. When mode is not 0, positions pass between calls through
 * fields: paintLabel for item -2 stores contentTop, paintLabel for item 0 derives iconTopY,
 * paintItem places the image there and stores selectedBottomY, and paintLabel for the highlighted
 * item draws below it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemListPanel extends Form {
    /**
     * colorTopRight is the shadow colour for item 0's text when mode is not 0.
     */
    private int colorTopLeft = 0x000000, colorTopRight = 0xFF0000;

    /**
     * Item whose text paintLabel draws below the image, shadowed with colorBottomLeft; it matches
     * the 2 that setFrame passes to addImageItem with the frame subtitle.
     */
    private int highlightIndex = 2;

    private int colorBottomLeft = 0x006699;

    private static int screenWidth = 0;

    private static int screenHeight = 0;

    /**
     * Grows by 1 or 2 on each image paint on tall screens and is set back to 0 by setFrame; the
     * black cells shrink as it grows.
     */
    private static int shimmerOffset = 0;

    private static int cellWidth = 0;

    private static int cellHeight = 0;

    private static int cellCols = 0;

    private static int cellRows = 0;

    /**
     * Selected frame, 1 to 3; paintItem reads index selectedFrame - 1 from each item's images, and
     * the indicator marks box selectedFrame - 1.
     */
    public static int selectedFrame = 1;

    private static int glowLeft = 0;

    private static int glowTop = 0;

    private static int glowRight = 0;

    private static int glowBottom = 0;

    /**
     * Sixteen x,y points of the border trail, with the head at index 0; it stays null until the
     * first tall-screen image paint builds it.
     */
    private static int[][] glowPath;

    private static int glowDx = 0;

    private static int glowDy = 0;

    private static Image[] indicatorImages = new Image[ 3 ];

    /**
     * Set by setFrame(frame, true) so that the next image paint rebuilds the trail at the top-left
     * corner.
     */
    private static boolean resetGlow = false;

    private int padding = 4;

    public static String[] frameLabels;


    public static String[] frameSubtitles;

    /**
     * Height passed when paintLabel draws item -2; item 0's text starts at this y when mode is not
     * 0.
     */
    private int contentTop = 0;

    /**
     * contentTop plus one row-font line plus 3; paintItem puts every image's top here and replaces
     * its y argument with it.
     */
    private int iconTopY = 0;

    /**
     * iconTopY plus the image height plus 3, written by paintItem and used by paintLabel as the y
     * of the highlighted item.
     */
    private int selectedBottomY = 0;

    public ItemListPanel() {
        screenHeight = Platform.getHeight();
        screenWidth = Platform.getWidth();

        // Only screens taller than 160 draw the cell grid, so the grid always works with 16-pixel
        // cells.
        cellWidth = screenHeight > 160 ? 16 : 10;
        cellHeight = screenHeight > 160 ? 16 : 10;
        // Columns cover a 120- or 170-pixel-wide area, with one more column whenever the quotient
        // is non-zero: at height 240, 120 / 16 = 7 plus 1 gives 8 columns spanning 128 pixels.
        // Rows come from 50 or 110 the same way, and for cell sizes 10 and 16 the added term is
        // always 1.
        cellCols = ( screenHeight < 320 ? 120 : 170 ) / cellWidth
                + ( ( ( screenHeight < 320 ? 120 : 170 ) / cellWidth ) == 0 ? 0 : 1 );
        cellRows = ( screenHeight < 320 ? 50 : 110 ) / cellHeight
                + ( ( ( screenHeight < 320 ? 110 : 50 ) / cellHeight ) == 0 ? 0 : 1 );

        indicatorImages[ 1 ] = Platform.loadImage( 327682 );
        indicatorImages[ 2 ] = Platform.loadImage( 327681 );
    }

    /**
     * Paints one item's image and sprite in the cell x, y, width, height; itemIndex -2 selects
     * specialImage and specialSprite instead of the per-item arrays.
     */
    protected final void paintItem( Graphics graphics, int itemIndex, int x, int y, int width, int height ) {
        Image image = null;
        // Sprite sequence: 0 for the special item or when mode is 1; otherwise 1 when the item is
        // focused, 2 when its itemState is non-zero and 0 otherwise, replaced by 3 for types 4 and
        // 5 whose itemFlag is 0.
        int special = itemIndex == -2 ? 1 : 0;
        int state;
        if ( special != 0 || this.mode == 1 ) {
            state = 0;
        } else {
            if ( this.itemState[ itemIndex ] == 0 ) {
                state = this.focusIndex == itemIndex ? 1 : 0;
            } else {
                state = 2;
            }

            if ( ( itemType[ itemIndex ] == 5 || itemType[ itemIndex ] == 4 ) && itemFlag[ itemIndex ] == 0 ) {
                state = 3;
            }
        }

        if ( special != 0 ) {
            image = specialImage;
        } else if ( itemImages[ itemIndex ] != null ) {
            // Images are stored per item and per frame, so each non-null itemImages entry needs at
            // least selectedFrame images.
            image = itemImages[ itemIndex ][ selectedFrame - 1 ];
        }

        if ( image != null ) {
            // The image always starts at iconTopY, and y is overwritten so that the sprite below
            // starts there too.
            int startY = y = this.iconTopY;
            this.selectedBottomY = this.iconTopY + image.getHeight() + 3;
            int imageX = x + ( width - image.getWidth() >> 1 );
            int imageY = startY;
            if ( special == 0 && this.mode != 0 ) {
                // When the item has more lines than splitIndex, the image is centred against the
                // first splitIndex lines, which paintLabel shifts beside it. With splitIndex 2,
                // rowHeight 12 and padding 4, the block is 2 * 16 - 4 = 28; a 40-pixel image
                // widens it to 32 and moves up by (40 - 32) >> 1 = 4 pixels.
                if ( this.itemLines[ itemIndex ] != null && this.itemLines[ itemIndex ].length > this.splitIndex[ itemIndex ] ) {
                    int textHeight = this.splitIndex[ itemIndex ] * ( this.rowHeight + this.padding ) - this.padding;
                    if ( image.getHeight() > textHeight ) {
                        textHeight += this.padding;
                    }

                    imageY += textHeight - image.getHeight() >> 1;
                }
            } else {
                // The special item, and any item when mode is 0, centres the image vertically in
                // the cell height.
                imageY += height - image.getHeight() >> 1;
            }

            // The clip spans the item's width and the image's height with 5 pixels above and below,
            // room for the glow border drawn 3 pixels outside the image.
            graphics.setClip( x, startY - 5, width, image.getHeight() + 10 );
            graphics.drawImage( image, imageX, imageY, 20 );

            if ( screenHeight > 160 ) {
                int fillWidth;
                int fillX;
                int fillY;
                // shrinking grid of black cells that uncovers the image
                graphics.setColor( 0 );
                // Each cell is filled at i + j + cellWidth - shimmerOffset + 3, clamped to the
                // cell size, so cells near the top-left shrink first and the image appears
                // diagonally. With 16-pixel cells and shimmerOffset 20, cell (0,0) gets -1 and is
                // skipped, while cell (2,1) is a 2 by 2 square centred in its cell.
                for ( int i = 0; i < cellCols; ++i ) {
                    for ( int j = 0; j < cellRows; ++j ) {
                        fillWidth = i + j + cellWidth - shimmerOffset + 3;
                        int fillHeight = i + j + cellHeight - shimmerOffset + 3;

                        if ( fillWidth >= 0 && fillHeight >= 0 ) {
                            if ( fillWidth > cellWidth ) {
                                fillWidth = cellWidth;
                            }

                            if ( fillHeight > cellHeight ) {
                                fillHeight = cellHeight;
                            }
                            fillX = imageX + i * cellWidth + ( cellWidth - fillWidth >> 1 );
                            fillY = imageY + j * cellHeight + ( cellHeight - fillHeight >> 1 );
                            // Cells in the extra column or row are trimmed at the image's right
                            // and bottom edges.
                            if ( fillX + fillWidth > imageX + image.getWidth() ) {
                                fillWidth = imageX + image.getWidth() - fillX;
                            }

                            if ( fillY + fillHeight > imageY + image.getHeight() ) {
                                fillHeight = imageY + image.getHeight() - fillY;
                            }

                            graphics.fillRect( fillX, fillY, fillWidth, fillHeight );
                        }
                    }
                }

                // Screens 208 pixels wide or less uncover the image twice as fast.
                if ( screenWidth > 208 ) {
                    ++shimmerOffset;
                } else {
                    shimmerOffset += 2;
                }

                // All 16 points start on the top-left corner of a box 3 pixels outside the image,
                // heading down.
                if ( glowPath == null || resetGlow ) {
                    resetGlow = false;
                    glowPath = new int[ 16 ][ 2 ];
                    glowDx = 0;
                    glowDy = 2;
                    glowLeft = imageX - 3;
                    glowTop = imageY - 3;
                    glowRight = imageX + image.getWidth();
                    glowBottom = imageY + image.getHeight();

                    for ( int point = 0; point < glowPath.length; ++point ) {
                        glowPath[ point ][ 0 ] = imageX - 3;
                        glowPath[ point ][ 1 ] = imageY - 3;
                    }
                }
                // glowing trail that runs around the image border
                for ( int step = 0; step < 3; ++step ) {
                    // These corner tests send the head down the left side, right along the bottom,
                    // up the right side and left along the top, moving 2 pixels per step and 3
                    // steps per paint.
                    if ( glowPath[ 0 ][ 0 ] < glowLeft + 2 && glowPath[ 0 ][ 1 ] < glowTop + 10 ) {
                        glowDx = 0;
                        glowDy = 2;
                    } else if ( glowPath[ 0 ][ 1 ] <= glowTop && glowPath[ 0 ][ 0 ] < glowRight + 10 ) {
                        glowDx = -2;
                        glowDy = 0;
                    }

                    if ( glowPath[ 0 ][ 0 ] >= glowRight && glowPath[ 0 ][ 1 ] > glowBottom - 10 ) {
                        glowDx = 0;
                        glowDy = -2;
                    } else if ( glowPath[ 0 ][ 1 ] >= glowBottom && glowPath[ 0 ][ 0 ] > glowLeft - 10 ) {
                        glowDx = 2;
                        glowDy = 0;
                    }

                    glowPath[ 0 ][ 0 ] += glowDx;
                    glowPath[ 0 ][ 1 ] += glowDy;
                    // The other points shift one place toward the tail, so the trail holds the
                    // head's last 16 positions.
                    for ( int point = glowPath.length - 1; point > 0; --point ) {
                        glowPath[ point ][ 0 ] = glowPath[ point - 1 ][ 0 ];
                        glowPath[ point ][ 1 ] = glowPath[ point - 1 ][ 1 ];
                    }

                    // The tail's position decides how much solid border is filled: on the left
                    // line, the left side down to the tail; when its y or x equals the bottom,
                    // right or top line, every earlier side plus the part of that side already
                    // passed.
                    if ( glowPath[ glowPath.length - 1 ][ 0 ] == glowLeft ) {
                        graphics.setColor( 0xFF6633 );
                        graphics.fillRect( glowLeft, glowTop, 2, glowPath[ glowPath.length - 1 ][ 1 ] - glowTop );
                    } else if ( glowPath[ glowPath.length - 1 ][ 1 ] == glowBottom + 1 ) {
                        graphics.setColor( 0xFF6633 );
                        graphics.fillRect( glowLeft, glowTop, 2, glowBottom + 1 - glowTop );
                        graphics.fillRect( glowLeft, glowBottom + 1, glowPath[ glowPath.length - 1 ][ 0 ] - glowLeft, 2 );
                    } else if ( glowPath[ glowPath.length - 1 ][ 0 ] == glowRight + 1 ) {
                        graphics.setColor( 0xFF6633 );
                        graphics.fillRect( glowLeft, glowTop, 2, glowBottom + 1 - glowTop );
                        graphics.fillRect( glowLeft, glowBottom + 1, glowRight + 3 - glowLeft, 2 );
                        graphics.fillRect( glowRight + 1, glowPath[ glowPath.length - 1 ][ 1 ], 2, glowBottom + 1 - glowPath[ glowPath.length - 1 ][ 1 ] );
                    } else if ( glowPath[ glowPath.length - 1 ][ 1 ] == glowTop ) {
                        graphics.setColor( 0xFF6633 );
                        graphics.fillRect( glowLeft, glowTop, 2, glowBottom + 1 - glowTop );
                        graphics.fillRect( glowLeft, glowBottom + 1, glowRight + 3 - glowLeft, 2 );
                        graphics.fillRect( glowRight + 1, glowTop, 2, glowBottom + 1 - glowTop );
                        graphics.fillRect(
                                glowPath[ glowPath.length - 1 ][ 0 ], glowTop, glowRight + 3 - glowPath[ glowPath.length - 1 ][ 0 ], 2 );
                    }

                    for ( int point = 0; point < glowPath.length; ++point ) {
                        // Colour brightens toward the head: point 0 adds 16 / 2 * 0x1300 = 0x9800
                        // to give 0xFFFE33, point 14 gives 0xFF7933, and point 15 keeps 0xFF6633.
                        graphics.setColor( 0xFF6633 + ( glowPath.length - point ) / 2 * 0x1300 );
                        graphics.fillRect( glowPath[ point ][ 0 ], glowPath[ point ][ 1 ], 2, 2 );
                    }

                    // While the head is on the top row, 2 to 20 pixels right of glowLeft, two
                    // extra outlines flash in the colour of the last trail point.
                    if ( glowPath[ 0 ][ 0 ] >= glowLeft + 2 && glowPath[ 0 ][ 0 ] <= glowLeft + 20 && glowPath[ 0 ][ 1 ] < glowTop + 10 ) {
                        graphics.drawRect( imageX - 2, imageY - 2, image.getWidth() + 1 + 2, image.getHeight() + 1 + 2 );
                        graphics.drawRect( imageX - 3, imageY - 3, image.getWidth() + 5, image.getHeight() + 5 );
                    }

                    // The head sitting exactly at glowLeft + 2 on the top row advances the frame
                    // 1, 2, 3, 1 and calls setFrame without reset, so the trail keeps running
                    // while the cell grid restarts from 0.
                    if ( glowPath[ 0 ][ 0 ] == glowLeft + 2 && glowPath[ 0 ][ 1 ] < glowTop + 10 ) {
                        selectedFrame = selectedFrame == 3 ? 1 : selectedFrame + 1;
                        this.setFrame( selectedFrame, false );
                    }
                }

                graphics.setColor( 0xFFFFFF );
                // A 56 by 10 white bar on the trail box's bottom holds three 17 by 8 boxes at
                // 18-pixel spacing, starting at glowLeft + 4, + 22 and + 40; the selected box is
                // red and the others dark grey.
                graphics.fillRect( glowLeft + 2, glowBottom - 10, 56, 10 );
                Image digitImage = indicatorImages[ 1 ];

                for ( int frame = 0; frame < 3; ++frame ) {
                    if ( selectedFrame - 1 == frame ) {
                        graphics.setColor( 0xFF0000 );
                    } else {
                        graphics.setColor( 0x333333 );
                    }

                    graphics.fillRect( glowLeft + frame * 18 + 4, glowBottom - 9, 17, 8 );
                    if ( selectedFrame - 1 == frame ) {
                        // Anchor 36 is BOTTOM | LEFT, so this image's bottom edge rests on the top
                        // of the selected box.
                        graphics.drawImage( indicatorImages[ 2 ], glowLeft + frame * 18 + 10, glowBottom - 9, 36 );
                    }

                    fillX = glowLeft + frame * 18 + 10;
                    int digitY = glowBottom - 7;
                    // The clip exposes a 4 by 5 slice of indicatorImages[1] starting at x = frame
                    // * 4, e.g. 8 for the third box. Resetting the clip to the whole screen
                    // afterwards also drops the item clip for the white outlines drawn next.
                    int sourceX = frame << 2;
                    graphics.setClip( fillX, digitY, 4, 5 );
                    graphics.drawImage( digitImage, fillX - sourceX, digitY, 20 );
                    graphics.setClip( 0, 0, screenWidth, screenHeight );
                }

                graphics.setColor( 0xFFFFFF );
                // Two white outlines, 1 and 4 pixels outside the image.
                graphics.drawRect( imageX - 1, imageY - 1, image.getWidth() + 1, image.getHeight() + 1 );
                graphics.drawRect( imageX - 4, imageY - 4, image.getWidth() + 7, image.getHeight() + 7 );
            } else {
                // Screens 160 pixels tall or less skip the animation and draw three 4 by 5 regions
                // of the item image itself, anchored bottom-centre (33) 27 pixels above the screen
                // bottom. Source x 20 goes in the middle, 8 goes to the right, and 4 *
                // (selectedFrame - 1) goes to the left.
                graphics.drawRegion( image, 20, 0, 4, 5, 0, screenWidth >> 1, screenHeight - 25 - 2, 33 );
                graphics.drawRegion( image, 8, 0, 4, 5, 0, ( screenWidth >> 1 ) + 8, screenHeight - 25 - 2, 33 );
                graphics.drawRegion( image, 4 * ( selectedFrame - 1 ), 0, 4, 5, 0, ( screenWidth >> 1 ) - 8, screenHeight - 25 - 2, 33 );
            }
        }

        FrameAnimation sprite;
        if ( special != 0 ) {
            sprite = specialSprite;
        } else {
            sprite = itemSprites[ itemIndex ];
        }

        if ( sprite != null ) {
            // The sequence is set only when state changes, so a running animation does not restart
            // on every paint.
            if ( state != sprite.getSequenceIndex() ) {
                sprite.setSequence( state, -1, true );
            }

            // The sprite is centred like the image, starting from y, which equals iconTopY
            // whenever an image was drawn.
            int spriteX = x + ( width - sprite.getWidth() >> 1 );
            int spriteY = y;
            if ( special == 0 && this.mode != 0 ) {
                if ( this.itemLines[ itemIndex ] != null && this.itemLines[ itemIndex ].length > this.splitIndex[ itemIndex ] ) {
                    int textHeight = this.splitIndex[ itemIndex ] * ( this.rowHeight + this.padding ) - this.padding;
                    if ( sprite.getHeight() > textHeight ) {
                        textHeight += this.padding;
                    }

                    spriteY += textHeight - sprite.getHeight() >> 1;
                }
            } else {
                spriteY += height - sprite.getHeight() >> 1;
            }

            sprite.paintAt( graphics, spriteX + sprite.getOriginX(), spriteY + sprite.getOriginY() );
        }
    }

    /**
     * Draws an item's text, where -2 uses specialLines, specialHeight and specialFont. When mode
     * is 1, every wrapped line that meets the clip is drawn; otherwise only the first line is
     * drawn, scrolled if too wide.
     */
    protected final void paintLabel( Graphics graphics, int index, int x, int y, int width, int height ) {
        String[] lines;
        if ( index == -2 ) {
            lines = specialLines;
        } else {
            lines = itemLines[ index ];
        }

        if ( lines != null ) {
            TextStyle font;
            int elementHeight;
            int startX = x + 5;
            if ( index == -2 ) {
                elementHeight = specialHeight;
                font = specialFont;
                // Records the cell height passed for item -2 as the top of item 0's text.
                this.contentTop = height;
            } else if ( this.mode == 0 ) {
                elementHeight = headerHeight;
                font = headerFont;
            } else {
                elementHeight = rowHeight;
                font = rowFont;
                if ( index == 0 ) {
                    // Item 0 ignores its own y, starts at contentTop and opens the clip to the
                    // whole screen; the image top goes one line plus 3 pixels below it.
                    y = this.contentTop;
                    graphics.setClip( 0, 0, Platform.getWidth(), Platform.getHeight() );
                    this.iconTopY = this.contentTop + font.lineHeight() + 3;
                }

                if ( index == this.highlightIndex ) {
                    // The highlighted item starts below the image, at the selectedBottomY that
                    // paintItem stored.
                    y = this.selectedBottomY;
                }
            }

            int line;
            if ( index != -2 && this.mode == 1 ) {
                int lineHeight = elementHeight + this.padding;
                int startY = y;
                int clipY = graphics.getClipY();
                int clipHeight = graphics.getClipHeight();
                int startLine = 0;

                if ( startY < clipY ) {
                    startLine = ( clipY - startY ) / lineHeight;
                }

                int remainingHeight = clipY + clipHeight - ( startY + startLine * lineHeight );
                int maxLines = remainingHeight == 0 ? 0 : ( remainingHeight - 1 ) / lineHeight + 1;
                int endLine = Math.min( startLine + maxLines, this.itemLines[ index ].length );
                int wrapOffsetX = 0;
                int wrapLines = 0;

                if ( this.mode == 1 ) {
                    wrapOffsetX = this.splitOffset[ index ];
                    wrapLines = this.splitIndex[ index ];
                }

                for ( line = startLine; line < endLine; ++line ) {
                    String text = this.itemLines[ index ][ line ];
                    int textX = startX;
                    int textY = startY + lineHeight * line;

                    // The first splitIndex lines shift right by splitOffset beside the image. When
                    // bit 0 of textFlags is set, later lines are centred in the cell, with the - 5
                    // undoing the margin already in startX.
                    if ( line < wrapLines ) {
                        textX = startX + wrapOffsetX;
                    } else if ( ( this.textFlags & 1 ) != 0 ) {
                        textX = startX + ( ( width - font.textWidth( text ) >> 1 ) - 5 );
                    }

                    if ( index == 0 || index == this.highlightIndex ) {
                        // Item 0 and the highlighted item are shadowed in colorTopRight and
                        // colorBottomLeft, the highlight 3 pixels lower. The shared font's shadow
                        // colour and flag are restored afterwards so that other items draw plain.
                        font.setShadowed( true );
                        int shadowColor = font.getShadowColor();
                        if ( index == 0 ) {
                            font.setShadowColor( this.colorTopRight );
                        }

                        if ( index == this.highlightIndex ) {
                            textY += 3;
                            font.setShadowColor( this.colorBottomLeft );
                        }

                        font.drawText( graphics, text, textX, textY, 20 );
                        font.setShadowColor( shadowColor );
                        font.setShadowed( false );
                    } else {
                        font.drawText( graphics, text, textX, textY, 20 );
                    }
                }
            } else {
                // Only the first line is drawn, centred vertically in the cell.
                int centerY = y + ( height - elementHeight >> 1 );
                int textWidth = font.textWidth( lines[ 0 ] );
                boolean fitsInLine = textWidth <= width - 10;
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();

                // A line wider than width - 10 gets the current clip intersected with the cell
                // inset 5 pixels on each side; the Math.max calls keep its width and height at
                // least 0.
                if ( !fitsInLine ) {
                    int clipRight = clipX + clipWidth;
                    int clipBottom = clipY + clipHeight;
                    int newClipX = Math.max( clipX, startX );
                    int newClipY = Math.max( clipY, y );
                    int newClipRight = Math.max( newClipX, Math.min( clipRight, startX + ( width - 10 ) ) );
                    int newClipBottom = Math.max( newClipY, Math.min( clipBottom, y + height ) );
                    graphics.setClip( newClipX, newClipY, newClipRight - newClipX, newClipBottom - newClipY );
                    if ( index == -2 ) {
                        // Scrolling shifts the text left by the scroll amount, but never beyond
                        // the point where its end meets the inner edge. A 150-pixel title in a
                        // 110-pixel cell overflows by 150 - 100 = 50, so titleScroll 70 shifts it
                        // by 50; a negative scroll leaves it in place.
                        if ( this.titleScroll >= 0 ) {
                            startX -= Math.min( textWidth - ( this.titleCellWidth - 10 ), this.titleScroll );
                        }
                    } else if ( index == this.focusIndex && this.selectedScroll >= 0 ) {
                        startX -= Math.min( textWidth - ( this.itemCellWidths[ index ] - 10 ), this.selectedScroll );
                    }
                }

                font.drawText( graphics, lines[ 0 ], startX, centerY, 20 );
                // The caller's clip is restored after drawing.
                graphics.setClip( clipX, clipY, clipWidth, clipHeight );
            }
        }
    }

    /**
     * Sets the shared frame and restarts the uncovering grid; reset true also rebuilds the trail.
     * For frames 1 to 3, passes frameLabels[frame - 1] and frameSubtitles[frame - 1] to
     * addImageItem at 0 and 2, so both arrays need three entries. Other values skip the text but
     * still re-lay the form.
     */
    public final void setFrame( int frame, boolean reset ) {
        this.selectedFrame = frame;
        shimmerOffset = 0;
        resetGlow = reset;
        if ( this.selectedFrame == 1 ) {
            this.addImageItem( 0, 1, frameLabels[ 0 ], null, 0 );
            this.addImageItem( 2, 1, frameSubtitles[ 0 ], null, 0 );
        } else if ( this.selectedFrame == 2 ) {
            this.addImageItem( 0, 1, frameLabels[ 1 ], null, 0 );
            this.addImageItem( 2, 1, frameSubtitles[ 1 ], null, 0 );
        } else if ( this.selectedFrame == 3 ) {
            this.addImageItem( 0, 1, frameLabels[ 2 ], null, 0 );
            this.addImageItem( 2, 1, frameSubtitles[ 2 ], null, 0 );
        }

        this.layout( layoutWidth, layoutHeight );
    }
}
