import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

// class BitmapFont
public final class BitmapFont
{

    // color
    private int color;

    // shadowColor
    private int shadowColor;

    // tintColor
    private int tintColor;
    
    // shadowEnabled
    private boolean shadowEnabled;
    
    // space width
    public int spaceWidth;

    // loaded
    private boolean loaded;
    
    // glyph count
    private int glyphCount;
    
    // glyph height
    private int glyphHeight;
    
    // bits per pixel (1 or 2)
    private int bitsPerPixel;
    
    // pixelShift
    private int pixelShift;

    // pixelMask
    private int pixelMask;
    
    // levelShift
    private int levelShift;

    // levelMask
    private int levelMask;

    // chars
    private char chars[];
    
    // charSet
    private String charSet;
    
    // glyph widths
    private byte glyphWidths[];
    
    // glyph offsets
    private int glyphOffsets[];
    
    // bitmap data
    private byte bitmapData[];
    
    // pixelBuffer
    private int pixelBuffer[];
    
    // instance count
    private static int instanceCount;

    // BitmapFont
    public BitmapFont()
    {
        loaded = false;
        instanceCount++;
        tintColor = 0xff000000;
    }

    // BitmapFont
    public BitmapFont(String path)
    {
        loaded = false;
        instanceCount++;
        tintColor = 0xff000000;

        loadFont(path);
    }

    // loadFont
    private boolean loadFont(String path)
    {
        // default color
        color = 0xff000000;
        shadowColor = 0xff000000;

        // enable shadow
        shadowEnabled = true;
        
        // set default properties
        bitsPerPixel = 1;
        spaceWidth = 6;
        
        if(path.charAt(0) != '/')
            
            path = '/' + path;
        
        InputStream inputStream = null;
        try
        {
            if((inputStream = GameCanvas.openResource(path)) == null)
            {
                new StringBuffer().append("!!!Error!!! Can't load bitmap font data: ").append(path);
                return false;
            }

            // The glyph count is stored as two bytes, low byte first, so a font holds at most
            // 65535 glyphs.
            glyphCount = inputStream.read();
            if(glyphCount == -1) return false;
            int highByte;
            if((highByte = inputStream.read()) == -1) return false;
            
            // read glyph count (0-65535)
            glyphCount |= highByte << 8;
            
            // create char and glyph width arrays
            chars = new char[glyphCount];
            glyphWidths = new byte[glyphCount];

            // read glyph height
            glyphHeight = inputStream.read();
            if(glyphHeight == -1) return false;
            
            // create pixel buffer
            pixelBuffer = new int[(glyphHeight * glyphHeight) << 1];
            
            // read bitsPerPixel (1 or 2)
            bitsPerPixel = inputStream.read();
            
            // 8 pixels/byte for 1-bit scale, 4 pixels/byte for 2-bit scale
            pixelShift = 4 - bitsPerPixel;
            
            if(bitsPerPixel == 1)
            {
                // With 1 bit, the low 3 bits of a pixel index pick the bit within its byte, and
                // each level is one bit.
                pixelMask = (1 << 3) - 1;
                levelMask = (1 << 1) - 1;
                levelShift = 0;
            
            }else
            {
                // With 2 bits, the low 2 bits pick the slot, shifted left once to get a bit offset
                // of 0, 2, 4 or 6.
                pixelMask = (1 << 2) - 1;
                levelMask = (1 << 2) - 1;
                levelShift = 1;
            }
            
            // create glyph offset array
            glyphOffsets = new int[glyphCount + 1];
            // Each glyph's data runs from glyphOffsets[k] up to glyphOffsets[k + 1], so the array
            // has one more entry than there are glyphs.
            glyphOffsets[0] = 0;
            
            // setup byte array stream stuff
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            byte chBuf[] = new byte[2];
            byte dataBuf[] = new byte[1000];
            
            // for each glyph
            for(int k = 0; k < glyphCount; k++)
            {
                // read character in LSB/MSB format
                int charRead;
                if((charRead = inputStream.read(chBuf, 0, 2)) == -1 || charRead == 1 && inputStream.read(chBuf, 1, 1) != 1) return false;
                // The character code is two bytes, low byte first.
                chars[k] = (char)((chBuf[0] & 0xff) | ((chBuf[1] & 0xff) << 8));
                
                // read character width
                int widthRead;
                if((widthRead = inputStream.read()) == -1) return false;
                glyphWidths[k] = (byte)widthRead;
                
                // read image data for current character into dataBuf
                int dataSize = 1 + ((glyphWidths[k] * glyphHeight) >> pixelShift);
                int dataRead = inputStream.read(dataBuf, 0, dataSize);
                // A stream may return fewer bytes than asked for; read on until the glyph is whole.
                for(int n; dataRead > 0 && dataRead < dataSize && (n = inputStream.read(dataBuf, dataRead, dataSize - dataRead)) > 0; dataRead += n);
                glyphOffsets[k + 1] = glyphOffsets[k] + dataSize;
                byteStream.write(dataBuf, 0, dataSize);
                
                // if the data ends early then exit
                if(dataRead < dataSize) return false;
            
            }
            
            bitmapData = byteStream.toByteArray();
            
            // close byte stream
            byteStream.close();
            
            // create string and set loaded flag
            charSet = new String(chars);
            loaded = true;
            
        }catch(Exception e)
        {
            return false;
        }finally
        {
            // close stream, also when loading stopped early
            try { if(inputStream != null) inputStream.close(); } catch(Exception e) {}
        }
        return true;
    }

    // setColor
    public final void setColor(int rgb)
    {
        color = rgb | 0xff000000;
    }
    
    // setShadowColor
    public final void setShadowColor(int rgb)
    {
        if(rgb == -1)
        {
            shadowEnabled = false;
            return;
        }
        shadowEnabled = true;
        shadowColor = rgb | 0xff000000;
    }

    // drawChar
    public final int drawChar(Graphics g, char ch, int x, int y)
    {
        // Space and '|' need no glyph; space returns a fixed advance, and '|' draws nothing and
        // has zero width.
        if(ch == ' ')
            return spaceWidth;
        
        if(ch == '|')
            return 0;
        
        if(!loaded)
            return 0;
        
        int glyph = charIndex(ch);
        if(glyph == -1)
            return 0;
        
        // A glyph fully outside the clip is skipped, but its width is still returned so the caller
        // keeps advancing the pen.
        if(x + glyphWidths[glyph] <= g.getClipX()
        || x > g.getClipX() + g.getClipWidth())
            
            return glyphWidths[glyph];
        
        if(y + glyphHeight <= g.getClipY()
        || y > g.getClipY() + g.getClipHeight())
            
            return glyphWidths[glyph];
        
        int buffer[] = pixelBuffer;
        int offset = 0;

        int length = glyphHeight * glyphWidths[glyph];
        
        if(buffer == null)
        {
            buffer = new int[length];
        }
        
        // for each pixel
        for(int i = length; --i >= 0; )
        {
            // extract pixel levels from bitmapData at i
            int index = i >> pixelShift;
            int shift = (i & pixelMask) << levelShift;
            // Subtracting 1 maps a stored 0 to -1, which is transparent. At 1 bit, the levels can
            // only be -1 or 0, so shadow pixels never occur. At 2 bits, a stored 1 is the text
            // color and a stored 2 or 3 is the shadow.
            int level = ((bitmapData[glyphOffsets[glyph] + index] >> shift) & levelMask) - 1;
            
            // if level == 0 then use color, else use shadowColor, else transparent
            if(level == 0)
                
                buffer[i] = color | 0x0f000000;
            
            else if(shadowEnabled && level > 0)
                
                buffer[i] = shadowColor | 0x0f000000;
            
            else
                
                buffer[i] = 0x00000000;
            
            // Tint applies only when its alpha is not fully opaque; the default 0xff000000 leaves
            // pixels unchanged. When it does apply, the tint's alpha replaces the pixel's alpha
            // and its RGB bits are ORed in.
            if(buffer[i] != 0 && (tintColor & 0xff000000) != 0xff000000)
            {
                buffer[i] &= 0xffffff;
                buffer[i] |= tintColor;
            }
        
        }

        // The scan length equals the glyph width, because pixels are stored row by row at width
        // stride.
        GameCanvas.drawPixels(g, buffer, offset, glyphWidths[glyph], x, y, glyphWidths[glyph], glyphHeight, true, 0);

        return glyphWidths[glyph];
    }

    // getGlyphHeight
    public final int getGlyphHeight()
    {
        return glyphHeight;
    }

    // charWidth
    public final int charWidth(char c)
    {
        if(c == ' ')
            return spaceWidth;
        
        if(c == '|')
            return 0;
        
        int glyph = charIndex(c);
        if(glyph==-1)
            return 0;
        
        return glyphWidths[glyph];
    }

    // charIndex
    private int charIndex(char c)
    {
        // Returns -1 for characters the font lacks, or for all when it did not load, which callers
        // treat as zero width.
        return charSet == null ? -1 : charSet.indexOf(c);
    }
}
