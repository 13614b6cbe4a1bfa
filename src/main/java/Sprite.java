/**
 * Loads a set of image parts from a data stream, requests each part's image from the Renderer, and
 * draws or measures the parts together. Each part has an image id and x and y offsets whose bits
 * 13 and 14 carry drawing flags beside a signed coordinate; toSignedCoord and getFrameFlags split
 * them for both draw and getExtent. release hands the ids back to the Renderer and nulls the
 * arrays, after which draw and getExtent treat the sprite as empty.
 */
public final class Sprite {
    // frame data
    private short[] imageIds;
    private short[] offsetXs;
    private short[] offsetYs;

    public final void load(DataReader reader) {
        Renderer renderer = Renderer.getInstance();
        // Layout: a short part count, then three shorts per part (image id, x, y); a count of zero
        // or less reads no parts.
        int frameCount = reader.readShort();
        if (frameCount > 0) {
            imageIds = new short[frameCount];
            offsetXs = new short[frameCount];
            offsetYs = new short[frameCount];
        }

        for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
            imageIds[frameIndex] = reader.readShort();
            offsetXs[frameIndex] = reader.readShort();
            offsetYs[frameIndex] = reader.readShort();
            // Images are requested as their ids are read; release passes the same ids back.
            renderer.request(imageIds[frameIndex]);
        }
    }

    public final void release() {
        if (imageIds == null) {
            return;
        }
        Renderer renderer = Renderer.getInstance();
        for (int i = 0; i < imageIds.length; i++) {
            renderer.release(imageIds[i]);
        }
        imageIds = null;
        offsetXs = null;
        offsetYs = null;
    }
    public final int getExtent(int which) {
        // which 0 and 1 give the smallest x and y offset, 2 and 3 the width and height spanned by
        // all parts; other values give -1 and an empty sprite gives 0.
        if (imageIds == null || imageIds.length == 0) {
            return 0;
        }
        byte flags = -99;
        Renderer renderer = Renderer.getInstance();
        int extent = -1;
        switch (which) {
            case 0:
                extent = toSignedCoord(offsetXs[0]);
                for (int i = 1; i < offsetXs.length; i++) {
                    if (toSignedCoord(offsetXs[i]) < extent) {
                        extent = toSignedCoord(offsetXs[i]);
                    }
                }
                break;
            case 1:
                extent = toSignedCoord(offsetYs[0]);
                for (int i = 1; i < offsetYs.length; i++) {
                    if (toSignedCoord(offsetYs[i]) < extent) {
                        extent = toSignedCoord(offsetYs[i]);
                    }
                }
                break;
            case 2: {
                int maxRight = 0;

                for (int i = 0; i < imageIds.length; i++) {
                    flags = getFrameFlags(i);
                    if (flags != -99) {
                        ImageSprite sprite = (ImageSprite) renderer.getResource(imageIds[i]);
                        int spriteWidth;
                        // For flags 4 to 7 the image's width and height trade places in the
                        // measurement.
                        if (flags >= 4 && flags <= 7) {
                            spriteWidth = sprite.getHeight();
                        } else {
                            spriteWidth = sprite.getWidth();
                        }
                        int right = toSignedCoord(offsetXs[i]) + spriteWidth;
                        if (i == 0 || right > maxRight) {
                            maxRight = right;
                        }
                    }
                }
                // Width is the farthest right edge minus the leftmost offset: parts at x -3 and 10
                // with widths 8 and 5 give 15 - (-3) = 18.
                extent = maxRight - getExtent(0);
                break;
            }
            case 3: {
                int maxBottom = 0;

                for (int i = 0; i < imageIds.length; i++) {
                    flags = getFrameFlags(i);
                    if (flags != -99) {
                        ImageSprite sprite = (ImageSprite) renderer.getResource(imageIds[i]);
                        int spriteHeight;
                        if (flags >= 4 && flags <= 7) {
                            spriteHeight = sprite.getWidth();
                        } else {
                            spriteHeight = sprite.getHeight();
                        }
                        int bottom = toSignedCoord(offsetYs[i]) + spriteHeight;
                        if (i == 0 || bottom > maxBottom) {
                            maxBottom = bottom;
                        }
                    }
                }
                extent = maxBottom - getExtent(1);
            }
        }
        return extent;
    }

    public final void draw(GraphicsWrapper graphics, int x, int y) {
        if (imageIds == null || imageIds.length == 0) {
            return;
        }

        byte flags = -99;

        Renderer renderer = Renderer.getInstance();
        for (int i = 0; i < imageIds.length; i++) {
            flags = getFrameFlags(i);
            // -99 comes only from an index past an offset array; that part is skipped.
            if (flags == -99) {
                new StringBuffer()
                .append("Frame.java draw(PlatformGraphics g, int x, int y) for ")
                .append(i).append(" error!").toString();
                continue;
            }
            short frameOffsetX = toSignedCoord(offsetXs[i]);
            short frameOffsetY = toSignedCoord(offsetYs[i]);
            ImageSprite sprite = (ImageSprite) renderer.getResource(imageIds[i]);
            sprite.draw(graphics, x + frameOffsetX, y + frameOffsetY, flags);
        }
    }

    private short toSignedCoord(short coordData) {
        // Strips the flag bits: a non-negative value keeps its low 13 bits and a negative one gets
        // bits 13 and 14 set to read as a negative short again, so 0x2005 gives 5 and 0x9FFB gives
        // -5.
        short y = coordData;
        if (coordData >= 0) {
            y = (short) (y & 0x1fff);
        } else {
            y = (short) (y | 0x6000);
        }

        return y;
    }

    private byte getFrameFlags(int index) {
        // Packs bits 13-14 of the x offset into result bits 2-3 and those of the y offset into
        // bits 0-1, giving 0 to 15: x bit 13 with y bit 14 gives 4 | 2 = 6.
        if (index >= offsetXs.length || index >= offsetYs.length) {
            return -99;
        }
        int xFlag = offsetXs[index] & 0x6000;
        int yFlag = offsetYs[index] & 0x6000;
        return (byte) ((xFlag >>> 11) | (yFlag >>> 13));
    }
}
