/*
 * Holds one sprite as an ARGB pixel array and draws it flipped, tinted, rotated, scaled and
 * blended, using four reusable int buffers: [0] source pixels, [1] scaled copy, [2] rotated copy
 * and [3] blend work area. resize or setImage fixes the size, the anchor (posX, posY) and the
 * image to read. setTint copies that image into buffers[0], turns magenta into transparency and
 * applies the tint; flip then edits buffers[0] in place, and rotate derives buffers[2] from it.
 * draw picks the rotated or source pixels, rescales them into buffers[1] when needed and paints
 * them plainly or blended against a backdrop.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageTransformer {
    /**
     * Image that setTint reads pixels from: the internal image after resize, or the caller's image
     * after setImage until the next setTint.
     */
    private Image buffer;
    private Graphics graphics;
    private int[][] buffers = new int[4][];
    private int width;
    private int height;
    private int posX;
    private int posY;
    /**
     * Set whenever buffers[0] or buffers[2] change or the scaled size changes; draw rescales into
     * buffers[1] only while it is set, and clears it at the end.
     */
    private boolean dirty;
    /**
     * Rotation passed to rotate; 0 makes draw use buffers[0] directly.
     */
    private int angle;
    private int rotatedWidth;
    private int rotatedHeight;
    /**
     * Rotated corner coordinates, allocated on the first non-zero rotate and reused after that.
     */
    private int[] cornersX;
    private int[] cornersY;
    /**
     * Scale factors in 10-bit fixed point, so 1024 draws at full size and 512 at half size.
     */
    private int scaleX = 1024;
    private int scaleY = 1024;
    /**
     * Scale used by the previous scaled draw; comparing the sizes it gives with the current sizes
     * shows when buffers[1] must be refilled.
     */
    private int lastScaleX = 1024;
    private int lastScaleY = 1024;
    /**
     * Internal mutable image, sized with spare room; getGraphics returns its Graphics.
     */
    private Image source;
    /**
     * Last ARGB value passed to setTint; its alpha byte also sets the blend strength in draw.
     */
    private int tint;

    public final int getTint() {
        return tint;
    }

    /**
     * Mirrors buffers[0] in place over its first width * height entries. With bits 0 and 1 both
     * set, the image turns 180 degrees; with bit 0 alone, it mirrors left to right; any other
     * non-zero mode mirrors it top to bottom.
     */
    public final void flip(int mode) {
        if (mode == 0) {
            return;
        }
        int[] src = buffers[0];
        if ((mode & 3) == 3) {
            int start = 0;
            // Reversing the whole row-major array flips both axes at once.
            int end = width * height - 1;
            while (start < end) {
                int temp = src[end];
                src[end--] = src[start];
                src[start++] = temp;
            }
            return;
        }
        if ((mode & 1) != 0) {
            int halfWidth = width >> 1;
            int row = 0;
            // After the inner loop, row sits halfWidth into the row, so adding width - halfWidth
            // lands on the next row's start; with an odd width the middle pixel stays put.
            for (int y = height; --y >= 0; row += width - halfWidth) {
                int offset = row + width - 1;
                int splitPoint = row + halfWidth;
                while (row < splitPoint) {
                    int pixel = src[row];
                    src[row++] = src[offset];
                    src[offset--] = pixel;
                }
            }
            return;
        }
        int startRow = (height - 1) * width;
        // halfHeight is half the rows counted in array entries, so each column swaps its top and
        // bottom pixels, walking inward until the middle.
        int halfHeight = (height >> 1) * width;
        int col = width;
        while (--col >= 0) {
            int top = col;
            int bottom = startRow + col;
            int middle = top + halfHeight;
            while (top < middle) {
                int temp = src[top];
                src[top] = src[bottom];
                src[bottom] = temp;
                top += width;
                bottom -= width;
            }
        }
    }

    /**
     * Draws with the anchor at dstX/dstY; blend 0 draws with alpha, 1 adds and other values
     * subtract the image from backdrop's pixels.
     */
    public final void draw(Graphics g, Image backdrop, int blendMode, int dstX, int dstY) {
        int w = width;
        int h = height;
        int x = posX;
        int y = posY;
        int[] pixels = buffers[0];
        // A rotated image draws from buffers[2] at the rotated box's size, and the anchor is
        // rotated with it.
        if (angle != 0) {
            int sin = Assets.sin(angle);
            int cos = Assets.cos(angle);
            // dx and dy are twice the anchor's offset from the image centre. After the rotation,
            // (w << 15) >> 16 adds back half the rotated width, so x and y become the anchor's
            // place inside the rotated box.
            int dx = (posX << 1) - width;
            int dy = (posY << 1) - height;
            w = rotatedWidth;
            h = rotatedHeight;
            pixels = buffers[2];
            x = (dx * cos - dy * sin + (w << 15)) >> 16;
            y = (dy * cos + dx * sin + (h << 15)) >> 16;
        }
        if (scaleX != 1024 || scaleY != 1024) {
            // Example: w 40 with scaleX 512 gives scaledW 20; a scale small enough to reach 0
            // draws nothing.
            int scaledW = w * scaleX >> 10;
            if (scaledW <= 0) {
                return;
            }
            int scaledH = h * scaleY >> 10;
            if (scaledH <= 0) {
                return;
            }
            int lastSW = w * lastScaleX >> 10;
            int lastSH = h * lastScaleY >> 10;
            // Rescaling is also forced when the scaled size differs from the size at the previous
            // scale, because buffers[1] then holds a copy of the wrong size.
            dirty |= lastSW != scaledW || lastSH != scaledH;
            lastScaleX = scaleX;
            lastScaleY = scaleY;
            int totalPixels = scaledW * scaledH;
            if (buffers[1] == null || totalPixels > buffers[1].length) {
                // Buffers grow with 20% spare and never shrink; a new buffer has no content yet,
                // so dirty is set to fill it.
                buffers[1] = new int[(totalPixels * 120) / 100];
                DChocMIDlet.getInstance().resetTimer();
                dirty = true;
            }
            int[] dstBuf = buffers[1];
            if (dirty) {
                // Nearest-neighbour scaling in 22.10 fixed point, unrolled by 8
                int stepX = (w << 10) / scaledW;
                // Example: w 40 and scaledW 20 give stepX 2048, so every second source pixel is
                // taken.
                int stepY = (h << 10) / scaledH;
                int srcY = 0;
                int dstIdx = 0;
                for (int rowsLeft = scaledH; --rowsLeft >= 0; srcY += stepY) {
                    // srcRow is the index of the source row's first pixel, held in the same fixed
                    // point as srcX.
                    int srcRow = (srcY >> 10) * w << 10;
                    int srcX = srcRow;
                    for (int colsLeft = scaledW; --colsLeft >= 0; ) {
                        dstBuf[dstIdx++] = pixels[srcX >> 10];
                        srcX += stepX;
                        // Each pass of the inner loop copies one pixel, plus eight more while more
                        // than eight columns remain, so the count still ends at exactly scaledW.
                        if (colsLeft > 8) {
                            dstBuf[dstIdx++] = pixels[srcX >> 10];
                            srcX += stepX;
                            dstBuf[dstIdx++] = pixels[srcX >> 10];
                            srcX += stepX;
                            dstBuf[dstIdx++] = pixels[srcX >> 10];
                            srcX += stepX;
                            dstBuf[dstIdx++] = pixels[srcX >> 10];
                            srcX += stepX;
                            dstBuf[dstIdx++] = pixels[srcX >> 10];
                            srcX += stepX;
                            dstBuf[dstIdx++] = pixels[srcX >> 10];
                            srcX += stepX;
                            dstBuf[dstIdx++] = pixels[srcX >> 10];
                            srcX += stepX;
                            dstBuf[dstIdx++] = pixels[srcX >> 10];
                            srcX += stepX;
                            colsLeft -= 8;
                        }
                    }
                }
            }
            pixels = dstBuf;
            w = scaledW;
            h = scaledH;
        }
        // The anchor offset is scaled too, so the anchor point lands on dstX, dstY at any scale.
        int targetY = dstY - (y * scaleY >> 10);
        int targetX = dstX - (x * scaleX >> 10);
        if (blendMode == 0) {
            // drawRGB with processAlpha true honours each pixel's alpha, so pixels made
            // transparent by setTint show what lies beneath.
            g.drawRGB(pixels, 0, w, targetX, targetY, w, h, true);
        } else {
            int screenWidth = backdrop.getWidth();
            // Blending runs only when the image overlaps backdrop at all.
            if (targetX < screenWidth && targetX + w > 0) {
                int screenHeight = backdrop.getHeight();
                if (targetY < screenHeight && targetY + h > 0) {
                    int totalPixels = w * h;
                    if (buffers[3] == null || totalPixels > buffers[3].length) {
                        buffers[3] = new int[(totalPixels * 120) / 100];
                        DChocMIDlet.getInstance().resetTimer();
                    }
                    int[] workBuffer = buffers[3];
                    // startX to endX and startY to endY bound the part of the image that lies on
                    // backdrop.
                    int startX = targetX >= 0 ? targetX : 0;
                    int endX = targetX + w;
                    if (endX > screenWidth) {
                        endX -= endX - screenWidth;
                    }
                    int startY = targetY >= 0 ? targetY : 0;
                    int endY = targetY + h;
                    if (endY > screenHeight) {
                        endY -= endY - screenHeight;
                    }
                    // The offset and scan length w put each backdrop pixel in workBuffer at the
                    // same index as its matching image pixel, so both arrays can be walked with
                    // one index.
                    backdrop.getRGB(workBuffer, (startX - targetX) + (startY - targetY) * w, w, startX, startY, endX - startX, endY - startY);
                    int tintAlpha = tint >>> 24;
                    // 255 becomes 256 so that a fully opaque tint leaves the source alpha
                    // unchanged after >> 8.
                    int alpha = tintAlpha == 255 ? 256 : tintAlpha;
                    int idx;
                    if (blendMode == 1) {
                        for (idx = totalPixels; --idx >= 0; ) {
                            int bg = workBuffer[idx];
                            int fg = pixels[idx];
                            // svol is the source pixel's alpha scaled by the tint alpha; for
                            // example, source alpha 255 with tint alpha 128 gives 127.
                            int svol = (fg >>> 24) * alpha >> 8 & 0xFF;
                            // Red and blue are masked with a gap between them, so one multiply
                            // scales both without their bits mixing.
                            int sumR = (fg & 0xFF00FF) * svol >> 8 & 0xFF00FF;
                            int resR = (bg & 0xFF0000) + (sumR & 0xFF0000);
                            // Each channel is added in place and clamped at its own maximum, so a
                            // bright sum saturates instead of carrying into the next channel.
                            if (resR > 16711680) {
                                resR = 16711680;
                            }
                            int resG = (bg & 0xFF00) + ((fg & 0xFF00) * svol >> 8 & 0xFF00);
                            if (resG > 65280) {
                                resG = 65280;
                            }
                            int resB = (bg & 0xFF) + (sumR & 0xFF);
                            if (resB > 255) {
                                resB = 255;
                            }
                            workBuffer[idx] = resR | resG | resB;
                        }
                    } else {
                        for (idx = totalPixels; --idx >= 0; ) {
                            int bg = workBuffer[idx];
                            int fg = pixels[idx];
                            int svol = (fg >>> 24) * alpha >> 8 & 0xFF;
                            int sumRGB = (fg & 0xFF00FF) * svol >> 8 & 0xFF00FF;
                            // Subtraction clamps each channel at 0, darkening backdrop by the
                            // image's weighted colour.
                            int resR = (bg & 0xFF0000) - (sumRGB & 0xFF0000);
                            if (resR < 0) {
                                resR = 0;
                            }
                            int resG = (bg & 0xFF00) - ((fg & 0xFF00) * svol >> 8 & 0xFF00);
                            if (resG < 0) {
                                resG = 0;
                            }
                            int resB = (bg & 0xFF) - (sumRGB & 0xFF);
                            if (resB < 0) {
                                resB = 0;
                            }
                            workBuffer[idx] = resR | resG | resB;
                        }
                    }
                    // The result carries no alpha byte, so it is drawn with processAlpha false as
                    // opaque pixels.
                    g.drawRGB(workBuffer, 0, w, targetX, targetY, w, h, false);
                }
            }
        }
        dirty = false;
    }

    public final Graphics getGraphics() {
        return graphics;
    }

    public final int getAngle() {
        return angle;
    }

    public final void setScale(int scaleX, int scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    /**
     * posX and posY set the anchor; the backing image only grows, with 20% spare, and a regrow
     * forces a refill.
     */
    public final boolean resize(int width, int height, int posX, int posY, boolean clear) {
        this.posX = posX;
        this.posY = posY;
        this.width = width;
        this.height = height;
        int oldWidth = 0;
        int oldHeight = 0;
        if (source != null) {
            oldWidth = source.getWidth();
            oldHeight = source.getHeight();
        }
        // Only growth counts: a smaller request keeps the larger image and arrays and uses a
        // smaller area of them.
        boolean widthChanged = width > oldWidth;
        boolean heightChanged = height > oldHeight;
        boolean sizeChanged = widthChanged || heightChanged;
        if (sizeChanged) {
            int newW = oldWidth;
            if (widthChanged) {
                // The 20% spare applies only to the dimension that grew; for example, an old 100 x
                // 50 image asked for 110 x 40 becomes 132 x 50.
                newW = (width * 120) / 100;
            }
            int newH = oldHeight;
            if (heightChanged) {
                newH = (height * 120) / 100;
            }
            source = Image.createImage(newW, newH);
            graphics = source.getGraphics();
            // buffers[0] matches the image's full size, so setTint and flip can use width as the
            // stride inside it.
            buffers[0] = new int[newW * newH];
            // A freshly created image is always filled, so it starts out as transparent magenta.
            clear = true;
        }
        if (clear) {
            // Magenta marks transparent pixels
            graphics.setColor(16711935);
            // Only the requested width x height area is filled, not the spare margin.
            graphics.fillRect(0, 0, this.width, this.height);
            dirty = true;
        }
        buffer = source;
        return sizeChanged;
    }

    /**
     * Recomputes buffers[2] from buffers[0] on each call with a non-zero angle, so it has to
     * follow setTint and flip for their changes to show.
     */
    public final void rotate(int angle) {
        this.angle = angle;
        if (this.angle == 0) {
            return;
        }
        int size = width;
        if (height > size) {
            size = height;
        }
        // 362 / 256 approximates sqrt(2), the diagonal of the rotated square
        int newSize = (size * 362) >> 8;
        // The two extra pixels leave room for rounding at the rotated edges.
        size = newSize + 2;
        newSize = size * size;
        boolean realloc = buffers[2] == null || newSize > buffers[2].length;
        if (realloc) {
            buffers[2] = new int[newSize * 120 / 100];
            DChocMIDlet.getInstance().resetTimer();
        }
        if (cornersY == null) {
            cornersX = new int[4];
            cornersY = new int[4];
        }
        int[] srcBuf = buffers[0];
        int[] dstBuf = buffers[2];
        int sinA = Assets.sin(angle);
        int cosA = Assets.cos(angle);
        // rx0 and ry0 equal width and height, so the corners are the box spanned by plus and minus
        // width and height.
        int rx0 = (-width) + (width << 1);
        int ry0 = (-height) + (height << 1);
        // The corners are rotated forward to find the bounding box of the turned image, which is
        // shifted down by 16 below into pixel units.
        cornersX[0] = -width * cosA - (-height) * sinA;
        cornersY[0] = (-height) * cosA + (-width) * sinA;
        cornersX[1] = rx0 * cosA - (-height) * sinA;
        cornersY[1] = (-height) * cosA + rx0 * sinA;
        cornersX[2] = rx0 * cosA - ry0 * sinA;
        cornersY[2] = ry0 * cosA + rx0 * sinA;
        cornersX[3] = -width * cosA - ry0 * sinA;
        cornersY[3] = ry0 * cosA + (-width) * sinA;
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int i = 4; --i >= 0; ) {
            if (cornersX[i] > maxX) {
                maxX = cornersX[i];
            }
            if (cornersX[i] < minX) {
                minX = cornersX[i];
            }
            if (cornersY[i] > maxY) {
                maxY = cornersY[i];
            }
            if (cornersY[i] < minY) {
                minY = cornersY[i];
            }
        }
        minX >>= 16;
        minY >>= 16;
        maxX >>= 16;
        maxY >>= 16;
        // The bounds are rounded outward by one so the last row and column are kept.
        maxX++;
        maxY++;
        rotatedWidth = maxX - minX;
        rotatedHeight = maxY - minY;
        // The fill runs backwards: each destination pixel is mapped by the opposite angle to the
        // source pixel it comes from, so no holes appear.
        sinA = Assets.sin(-angle);
        cosA = Assets.cos(-angle);
        // dstX and dstY start at the source position of the box's top-left corner, offset by half
        // the image so the source is addressed from its corner.
        int dstX = (minX * cosA - minY * sinA) + (width << 14);
        int dstY = (minY * cosA + minX * sinA) + (height << 14);
        int dstIdx = 0;
        for (int y = rotatedHeight; --y >= 0; ) {
            int sx = dstX;
            int sy = dstY;
            // Each destination row steps the source position by (-sin, cos), and each column by
            // (cos, sin).
            dstX -= sinA;
            dstY += cosA;
            int rowEnd = dstIdx + rotatedWidth;
            while (dstIdx < rowEnd) {
                // Positions outside the source give 0, a fully transparent pixel.
                int color = 0;
                if (sx >= 0 && sy >= 0) {
                    int ix = sx >> 15;
                    int iy = sy >> 15;
                    if (ix < width && iy < height) {
                        color = srcBuf[ix + iy * width];
                    }
                }
                dstBuf[dstIdx++] = color;
                sx += cosA;
                sy += sinA;
            }
        }
        dirty = true;
    }

    /**
     * Sizes the transformer to the given image without clearing, then points buffer at that image,
     * so the next setTint reads its pixels rather than the internal image's. It returns true when
     * the internal image had to grow.
     */
    public final boolean setImage(Image source, int offsetX, int offsetY) {
        boolean regrow = resize(source.getWidth(), source.getHeight(), offsetX, offsetY, false);
        buffer = source;
        return regrow;
    }

    /**
     * Loads buffer's pixels into buffers[0], tints them and then points buffer back at the
     * internal image; draw, flip and rotate work on the result.
     */
    public final void setTint(int colorARGB) {
        int alpha = colorARGB & 0xFF000000;
        tint = colorARGB;
        int[] buf = buffers[0];
        // Pixels read from the internal mutable image are opaque, with magenta marking
        // transparency; pixels from an image given to setImage keep their own alpha.
        boolean fullSize = buffer == source;
        buffer.getRGB(buf, 0, width, 0, 0, width, height);
        // -8355712 (0xFF808080) is the neutral tint
        if (colorARGB != -8355712) {
            // Each channel offset is (channel - 128) * 2, kept in place: 0x80 leaves a channel
            // alone and 0x00 subtracts 0x100. For example, red 0xC0 gives adjR 0x800000.
            int adjR = (colorARGB & 0xFF0000) - 8388608 << 1;
            // A channel of 0xFF would give only 0xFE, so it is raised to the full value to let a
            // maximum tint saturate.
            if (adjR == 16646144) {
                adjR = 16711680;
            }
            int adjG = (colorARGB & 0xFF00) - 32768 << 1;
            if (adjG == 65024) {
                adjG = 65280;
            }
            int adjB = (colorARGB & 0xFF) - 128 << 1;
            if (adjB == 254) {
                adjB = 255;
            }
            if (fullSize) {
                int size = width * height;
                for (int idx = size; --idx >= 0; ) {
                    int pixel = buf[idx];
                    // -65281 is opaque magenta, which becomes fully transparent.
                    if (pixel == -65281) {
                        buf[idx] = 0;
                    } else {
                        int resR = (pixel & 0xFF0000) + adjR;
                        if (resR > 16711680) {
                            resR = 16711680;
                        } else if (resR < 0) {
                            resR = 0;
                        }
                        int resG = (pixel & 0xFF00) + adjG;
                        if (resG > 65280) {
                            resG = 65280;
                        } else if (resG < 0) {
                            resG = 0;
                        }
                        int resB = (pixel & 0xFF) + adjB;
                        if (resB > 255) {
                            resB = 255;
                        } else if (resB < 0) {
                            resB = 0;
                        }
                        // The tint's alpha replaces the pixel's own, since internal pixels are all
                        // opaque.
                        buf[idx] = alpha | resR | resG | resB;
                    }
                }
            } else {
                int alphaMul = alpha >>> 24;
                if (alphaMul == 255) {
                    alphaMul = 256;
                }
                // alphaMul holds the tint alpha shifted by 16, so source alpha times alphaMul,
                // masked to the top byte, is (source alpha * tint alpha) >> 8 in the alpha
                // position. For example, 255 and 128 give 127.
                alphaMul <<= 16;
                int size = width * height;
                for (int idx = size; --idx >= 0; ) {
                    int pixel = buf[idx];
                    int resR = (pixel & 0xFF0000) + adjR;
                    if (resR > 16711680) {
                        resR = 16711680;
                    } else if (resR < 0) {
                        resR = 0;
                    }
                    int resG = (pixel & 0xFF00) + adjG;
                    if (resG > 65280) {
                        resG = 65280;
                    } else if (resG < 0) {
                        resG = 0;
                    }
                    int resB = (pixel & 0xFF) + adjB;
                    if (resB > 255) {
                        resB = 255;
                    } else if (resB < 0) {
                        resB = 0;
                    }
                    pixel >>>= 24;
                    buf[idx] = (pixel * alphaMul & 0xFF000000) | resR | resG | resB;
                }
            }
        } else if (fullSize) {
            // With the neutral tint only the magenta conversion is needed, and pixels from a
            // setImage image are left as read.
            int size = width * height;
            for (int idx = size; --idx >= 0; ) {
                if (buf[idx] == -65281) {
                    buf[idx] = 0;
                }
            }
        }
        dirty = true;
        // buffer returns to the internal image, so a later setTint without setImage reads that
        // image.
        buffer = source;
    }
}
