/*
 * Stand-in for the app's back end: the files behind the server config's base URLs.
 *   /images/..., /static/...  a placeholder picture of one colour (the colour follows the name, the
 *        width a size suffix such as a_320.jpg), encoded as the extension says (png, jpg, gif, bmp;
 *        any other name gets a PNG); a file present under data/static/ is served as it is
 *   /audio/..., /video/...    an empty file of the media type of the extension
 *   /pages/...                a small HTML page: the feed item whose detailsURL is the path, else
 *        a page naming the path
 */
package server;

import com.google.gson.JsonObject;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class FileHandler extends StubServer.Area
{
    private static final Pattern SIZED = Pattern.compile("(.*?)(?:_(\\d{2,4}))?(?:@2x)?(?:\\.([A-Za-z0-9]+))?");
    private final Map<String, byte[]> mCache = new HashMap<String, byte[]>();

    FileHandler(StubServer pSrv)
    {
        super(pSrv);
    }

    void serve(StubServer.Call pCall) throws IOException
    {
        String area = pCall.seg(0);
        String rest = pCall.path.substring(area.length() + 1);
        if ("pages".equals(area))
        {
            page(pCall, rest);
            return;
        }
        if ("static".equals(area))
        {
            File f = new File(new File(mSrv.mDataDir, "static"), rest);
            if (f.isFile() && f.getCanonicalPath().startsWith(new File(mSrv.mDataDir, "static").getCanonicalPath()))
            {
                String type = Files.probeContentType(f.toPath());
                pCall.send(200, type != null ? type : "application/octet-stream", Files.readAllBytes(f.toPath()));
                return;
            }
        }
        String name = rest.substring(rest.lastIndexOf('/') + 1);
        Matcher m = SIZED.matcher(name);
        m.matches();
        String ext = m.group(3) == null ? "" : m.group(3).toLowerCase(Locale.US);
        if ("audio".equals(area) || "video".equals(area))
        {
            pCall.send(200, mediaType(area, ext), new byte[0]);
            return;
        }
        String format = Arrays.asList("png", "gif", "bmp").contains(ext) ? ext : ("jpg".equals(ext) || "jpeg".equals(ext)) ? "jpg" : null;
        int width = m.group(2) == null ? 640 : Math.max(16, Math.min(1080, Integer.parseInt(m.group(2))));
        int height = width <= 200 ? width : width * 9 / 16;
        String key = rest + "|" + format;
        byte[] img = mCache.get(key);
        if (img == null)
        {
            img = picture(width, height, 0xFF000000 | ((rest.replace(name, "") + m.group(1)).hashCode() & 0x7F7F7F) | 0x303030,
                    format == null ? "png" : format);
            if (mCache.size() > 200)
            {
                mCache.clear();
            }
            mCache.put(key, img);
        }
        pCall.send(200, "image/" + (format == null ? "png" : "jpg".equals(format) ? "jpeg" : format), img);
    }

    private static byte[] picture(int pWidth, int pHeight, int pColour, String pFormat) throws IOException
    {
        BufferedImage img = new BufferedImage(pWidth, pHeight, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[pWidth];
        Arrays.fill(row, pColour);
        for (int y = 0; y < pHeight; y++)
        {
            img.setRGB(0, y, pWidth, 1, row, 0, pWidth);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, pFormat, out);
        return out.toByteArray();
    }

    private static String mediaType(String pArea, String pExt)
    {
        if ("mp3".equals(pExt)) return "audio/mpeg";
        if ("m3u8".equals(pExt)) return "application/vnd.apple.mpegurl";
        if ("mp4".equals(pExt) || "m4a".equals(pExt)) return pArea + "/mp4";
        return pArea + "/" + (pExt.isEmpty() ? "mpeg" : pExt);
    }

    private void page(StubServer.Call pCall, String pRest)
    {
        JsonObject item = mSrv.mFeed.findByDetailsUrl(pRest);
        String title = item != null ? StubServer.str(item, "title") : pRest;
        String text = item == null ? "Content page " + escape(pRest)
                : item.has("detailsHTML") ? StubServer.str(item, "detailsHTML") : escape(String.valueOf(StubServer.str(item, "subtitle")));
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head>\n"
                + "<body><h1>" + escape(title) + "</h1>\n<div>" + text + "</div>\n<p><small>" + escape(pCall.path) + "</small></p></body></html>\n";
        pCall.send(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String pVal)
    {
        return pVal.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
