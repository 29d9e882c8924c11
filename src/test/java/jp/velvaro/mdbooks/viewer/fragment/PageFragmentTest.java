/*
 * Drives the page viewer end to end under Robolectric with native graphics, so pages are really
 * decoded and drawn and the tests can read back pixel colours. Each test builds a small
 * fixed-layout EPUB, opens it through PageViewerFactory into a live activity, and calls settle()
 * after every step so that background loads, animations and a drawn frame all finish before it
 * asserts anything. The Events listener turns every callback into a string, and tests search those
 * strings for reports such as ready, page changes, links and taps. Each page gets its own colour
 * by index, so the red or green channel of a screen pixel tells which page is showing.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import jp.velvaro.mdbooks.TestBooks;
import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.io.ContentReaderFactory;
import jp.velvaro.mdbooks.viewer.PageViewer;
import jp.velvaro.mdbooks.viewer.model.BasePageLocator;
import jp.velvaro.mdbooks.viewer.omf.PageImageView;
import jp.velvaro.mdbooks.viewer.omf.PageView;
import jp.velvaro.mdbooks.viewer.parser.OmfPage;

/**
 * Native graphics mode is what makes Bitmap and Canvas produce real pixels, and every pixel assert
 * below depends on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** What the viewer tells its host, as ViewerFragment's listener hears it. */
    static class Events implements PageViewer.Listener {
        /**
         * Calls are kept in the order they arrive. Tests search the list with contains(), and
         * followLink() reads its last entry, so the exact wording of each string matters.
         */
        List<String> calls = new ArrayList<>();
        public void onReady() { calls.add("ready"); }
        public void onLastPage() { calls.add("lastPage"); }
        public void onScrollStarted() { calls.add("scrollStarted"); }
        public void onParseResult(PageViewer.ParseResult result, Exception error) { calls.add("parsed " + result); }
        public void onLinkClick(int index, String target) { calls.add("link " + index + " " + target); }
        public void onPageChanged(long pageIndex) { calls.add("page " + pageIndex); }
        public void onProgress(long progress, long total) { calls.add("count " + progress + "/" + total); }
        public void onSpreadChanged(boolean spread) { calls.add("spread " + spread); }
        public void onPageTap(float x, float y) { calls.add("tap"); }
        public void onPageViewportChange(int[] pages) { calls.add("viewport " + Arrays.toString(pages)); }
    }

    /**
     * Both fields are set by open(). A second open() in the same test replaces them with a fresh
     * activity and viewer.
     */
    FragmentActivity activity;
    PageViewerFragment viewer;
    /**
     * There is one recorder per test and it is never cleared, so contains() also matches calls
     * made during an earlier open() in the same test.
     */
    Events events = new Events();

    /**
     * A fixed-layout EPUB of solid-colour 600x840 pages; sides alternate from page 1, so pages 1-2
     * and 3-4 pair. Page 0 has a link area (its top half) to page 2, page 2 one to page 4.
     */
    File book(String direction) throws Exception {
        // The zip's entry order follows insertion order, which puts mimetype first, as EPUB
        // requires.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("mimetype", bytes("application/epub+zip"));
        entries.put("META-INF/container.xml", bytes("<container><rootfiles><rootfile full-path=\"book.opf\"/></rootfiles></container>"));
        StringBuilder items = new StringBuilder();
        StringBuilder spine = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            items.append("<item id=\"p").append(i).append("\" href=\"p").append(i).append(".xhtml\"/>");
            // Page 0 gets no side. For rtl, page 1 gives (1 % 2 == 1) == true, so it is right;
            // page 2 is left, page 3 right and page 4 left. For ltr the comparison flips, so odd
            // pages go left. Either way each odd page is read first and pairs with the next even
            // page.
            String side = i == 0 ? "" : (i % 2 == 1) == direction.equals("rtl") ? "page-spread-right" : "page-spread-left";
            spine.append("<itemref idref=\"p").append(i).append("\" properties=\"").append(side).append("\"/>");
            // Only pages 0 and 2 get a link. Its rect is the top half of the page (600x420 of
            // 600x840) and points two pages on, to p2 and p4.
            String link = i % 2 == 0 && i < 4 ? "<svg><a href=\"p" + (i + 2) + ".xhtml\"><rect x=\"0\" y=\"0\" width=\"600\" height=\"420\"/></a></svg>" : "";
            entries.put("p" + i + ".xhtml", bytes("<html><body><img src=\"i" + i + ".png\" width=\"600\" height=\"840\"/>" + link + "</body></html>"));
            BufferedImage image = new BufferedImage(600, 840, BufferedImage.TYPE_INT_RGB);
            Graphics graphics = image.getGraphics();
            // Red is 50*i and green is 200-50*i. That makes page 0 (0,200), page 1 (50,150), page
            // 2 (100,100), page 3 (150,50) and page 4 (200,0), so a single channel identifies the
            // page.
            graphics.setColor(new Color(50 * i, 200 - 50 * i, 128));
            graphics.fillRect(0, 0, 600, 840);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            entries.put("i" + i + ".png", png.toByteArray());
        }
        // pre-paginated makes the book fixed-layout. The spine direction sets the reading order
        // that the landscape test checks through the reverse layout.
        entries.put("book.opf", bytes("<package><metadata><meta property=\"rendition:layout\">pre-paginated</meta></metadata><manifest>"
                + items + "</manifest><spine page-progression-direction=\"" + direction + "\">" + spine + "</spine></package>"));
        File file = folder.newFile();
        // The zip is written unencrypted, to match the null key that open() gives the reader.
        Files.write(file.toPath(), TestBooks.zip(entries, false));
        return file;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Lets background loads and animations finish, drawing a frame each round. */
    void settle() throws Exception {
        // This is AsyncTask's shared pool, cast so the loop can read its active count and queue
        // size.
        ThreadPoolExecutor loads = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The loop runs at least 8 rounds, and up to 100 while any load is running or queued. That
        // is roughly 0.8 to 10 seconds of real time.
        for (int i = 0; i < 8 || (i < 100 && loads.getActiveCount() + loads.getQueue().size() > 0); i++) {
            // A real sleep gives the background threads time to work, because idling the looper
            // doesn't run them.
            Thread.sleep(100);
            // Advancing the main looper's clock lets animations and results posted from background
            // loads run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            View decor = activity.getWindow().getDecorView();
            // The frame goes into a throwaway bitmap sized to the window; only the act of drawing
            // matters here.
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    void open(String direction) throws Exception {
        open(ContentReaderFactory.createReader(book(direction), null));
    }

    /** Whether the viewer's view is made before the book is loaded into it. */
    boolean viewFirst;

    /** Opens the book as ViewerFragment does: factory, listener, add, load. */
    void open(ContentReader reader) throws Exception {
        // setup() takes the activity through create, start and resume, so the fragment is added to
        // a live window.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The callback runs once the factory has built a viewer for the book. The listener is set
        // first so that events from the add and the load are recorded.
        new PageViewerFactory().start(reader, (fragment, error) -> {
            viewer = fragment;
            viewer.setListener(events);
            FragmentTransaction add = activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, viewer, "page");
            // commitNow() creates the fragment's view before load() runs. commit() leaves that to
            // the main looper, so load() comes first and the view is made during settle().
            if (viewFirst) {
                add.commitNow();
            } else {
                add.commit();
            }
            // Every open starts at page 0.
            viewer.load(activity, reader, BasePageLocator.builder().pageIndex(0L).build(), null);
        });
        settle();
    }

    PageView pageView() {
        return (PageView) viewer.getView();
    }

    /** The image of the page view's item in the middle of the screen. */
    PageImageView image() {
        PageView view = pageView();
        // This is the item under the centre of the page view. In spread mode that one item holds
        // both pages.
        View item = view.findChildViewUnder(view.getWidth() / 2f, view.getHeight() / 2f);
        // The image is found by its tag. The link areas sit beside it in the same parent, at child
        // index 1.
        return (PageImageView) item.findViewWithTag("imageView");
    }

    /** The colour drawn at a point of the screen. */
    int pixel(int x, int y) {
        View decor = activity.getWindow().getDecorView();
        // A fresh frame is rendered on each call, so the colour reflects the viewer's current
        // state.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        return screen.getPixel(x, y);
    }

    /**
     * Looks up the rectangle the image gives a page, matched by page index. Returns null if the
     * image doesn't hold that page.
     */
    Rect rectOf(PageImageView image, int pageIndex) {
        for (Map.Entry<OmfPage, Rect> entry : image.getPageRectMap().entrySet()) {
            if (entry.getKey().getIndex() == pageIndex) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Both events share the down time, and the up comes 50 ms later, well within the platform's
     * long-press timeout, so the pair reads as a tap.
     */
    static void tap(View view, float x, float y, long time) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    void doubleTap(View view) {
        long time = SystemClock.uptimeMillis();
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f, time);
        // The second tap comes 150 ms after the first at the same point, so the two read as a
        // double tap.
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f, time + 150);
    }

    @Test
    public void pagesShowOneAtATimeInPortraitFittedWithTheFullImage() throws Exception {
        open("rtl");

        PageImageView image = image();
        assertTrue(events.calls.contains("ready"));
        // The source width of one page means no spread is shown.
        assertEquals(600, image.getSWidth());
        // This is a fit-inside scale: the smaller of the width and height ratios, so the whole
        // 600x840 page is visible.
        assertEquals(Math.min(image.getWidth() / 600f, image.getHeight() / 840f), image.getScale(), 0.001f);
        // A late low-resolution bitmap stays under the full image already shown.
        Bitmap lowResolution = Bitmap.createBitmap(150, 210, Bitmap.Config.RGB_565);
        lowResolution.eraseColor(android.graphics.Color.BLUE);
        image.onTileLoaded(4, lowResolution, 0);
        Bitmap screen = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(screen));
        int pixel = screen.getPixel(image.getWidth() / 2, image.getHeight() / 2);
        // Green 200 is page 0. Had the blue bitmap been drawn over it, green at the centre would
        // be near 0.
        assertEquals(200, android.graphics.Color.green(pixel), 4);
        // The page shadow lies just outside the page.
        int pageTop = (int) image.sourceToViewCoord(0, 0).y;
        // Clear at 8 px above the page but with some alpha at 2 px above, so the shadow ends
        // somewhere between those two rows.
        assertEquals(0, android.graphics.Color.alpha(screen.getPixel(image.getWidth() / 2, pageTop - 8)));
        assertTrue(android.graphics.Color.alpha(screen.getPixel(image.getWidth() / 2, pageTop - 2)) > 0);
    }

    @Test
    public void aViewMadeBeforeTheLoadShowsTheBook() throws Exception {
        // Makes open() use commitNow(), so the view exists before load().
        viewFirst = true;
        open("rtl");
        assertEquals(600, image().getSWidth());
    }

    @Test
    public void pageImagesReadInPiecesShowAndTheirStreamsAreClosed() throws Exception {
        ContentReader reader = ContentReaderFactory.createReader(book("rtl"), null);
        // Holds the png streams that are open and not yet closed. It is a thread-safe list because
        // loads may run on the background pool while the test reads it.
        List<InputStream> open = new CopyOnWriteArrayList<>();
        // Page images come at most 100 bytes a read, as a stream may give them.
        open((ContentReader) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ContentReader.class}, (proxy, method, args) -> {
            Object result = method.invoke(reader, args);
            // The cast assumes that methods returning a stream take the item name as their first
            // argument.
            if (!(result instanceof InputStream) || !((String) args[0]).endsWith(".png")) {
                return result;
            }
            InputStream stream = new FilterInputStream((InputStream) result) {
                // Caps each read at 100 bytes, so decoding has to loop over short reads.
                public int read(byte[] b, int off, int len) throws IOException { return super.read(b, off, Math.min(len, 100)); }
                // The stream removes itself before closing, so an empty list at the end means
                // every png stream was closed.
                public void close() throws IOException { open.remove(this); super.close(); }
            };
            open.add(stream);
            return stream;
        }));

        // Green 200 at this point is page 0, fully drawn despite the short reads.
        assertEquals(200, android.graphics.Color.green(pixel(160, 240)), 4);
        assertEquals(0, open.size());
    }

    @Test
    public void landscapeShowsSpreadsLaidOutInTheBooksDirection() throws Exception {
        // The activity built in open() gets a landscape configuration.
        RuntimeEnvironment.setQualifiers("+land");
        open("rtl");
        viewer.showPage(1, false);
        settle();

        PageImageView image = image();
        // Two 600-wide pages side by side.
        assertEquals(1200, image.getSWidth());
        // Right to left: page 1 on the right, page 2 on the left; pages follow leftwards.
        assertEquals(600, rectOf(image, 1).left);
        assertEquals(0, rectOf(image, 2).left);
        assertTrue(((LinearLayoutManager) pageView().getLayoutManager()).getReverseLayout());
        // The spread fits the screen: page 2 from near the left edge, page 1 up to the right one.
        assertEquals(100, android.graphics.Color.red(pixel(20, 160)), 8);
        assertEquals(50, android.graphics.Color.red(pixel(450, 160)), 8);
        // A forward turn at the last spread leaves it in place.
        viewer.showPage(3, false);
        settle();
        viewer.goToPage(1);
        settle();
        // Red 200 on the left is still page 4, so no turn happened.
        assertEquals(200, android.graphics.Color.red(pixel(20, 160)), 8);

        // A second open() replaces the activity and viewer, while the landscape qualifier stays in
        // force.
        open("ltr");
        viewer.showPage(1, false);
        settle();
        // In left-to-right order, page 1 leads on the left.
        assertEquals(0, rectOf(image(), 1).left);
        assertFalse(((LinearLayoutManager) pageView().getLayoutManager()).getReverseLayout());
        // Page 2's link area, once, over page 2 on the right.
        ViewGroup links = (ViewGroup) ((ViewGroup) image().getParent()).getChildAt(1);
        assertEquals(1, links.getChildCount());
        assertEquals(600, ((ViewGroup.MarginLayoutParams) links.getChildAt(0).getLayoutParams()).leftMargin);
    }

    @Test
    public void spreadSettingIsKeptPerOrientation() throws Exception {
        open("rtl");
        // Spreads are off by default in portrait.
        assertFalse(viewer.isSpreadEnabled());
        // The spread button of the viewer screen.
        viewer.setSpreadEnabled(true);
        settle();
        assertTrue(viewer.isSpreadEnabled());
        assertTrue(events.calls.contains("spread true"));

        // A new viewer for the same book still reports true, so the setting outlives the fragment.
        open("rtl");
        assertTrue(viewer.isSpreadEnabled());
        RuntimeEnvironment.setQualifiers("+land");
        // The landscape configuration goes to the viewer directly; the activity isn't recreated.
        viewer.onConfigurationChanged(activity.getResources().getConfiguration());
        assertTrue(viewer.isSpreadEnabled());

        // Single pages in landscape fill the width and scroll vertically.
        viewer.setSpreadEnabled(false);
        settle();
        assertEquals(LinearLayoutManager.VERTICAL, ((LinearLayoutManager) pageView().getLayoutManager()).getOrientation());
        // A width-fit scale, unlike the fit-inside scale used in portrait.
        assertEquals(image().getWidth() / 600f, image().getScale(), 0.001f);
    }

    @Test
    public void orientationChangeKeepsThePageAndSwitchesToSpreads() throws Exception {
        open("rtl");
        // Page 3 pairs with page 4 in a spread.
        viewer.showPage(3, false);
        settle();

        RuntimeEnvironment.setQualifiers("+land");
        viewer.onConfigurationChanged(activity.getResources().getConfiguration());
        settle();

        // The same page survives the change and now shows in a 1200-wide spread.
        assertEquals(3, viewer.getPageIndex());
        assertEquals(1200, image().getSWidth());
    }

    @Test
    public void pagesTurnByStepFlingAndSeekAndTheLastPageIsReported() throws Exception {
        open("rtl");

        viewer.goToPage(1);
        settle();
        assertEquals(1, viewer.getPageIndex());
        assertTrue(events.calls.contains("page 1"));
        assertTrue(events.calls.contains("viewport [1]"));
        // The page is drawn in place, down to its bottom edge.
        assertEquals(150, android.graphics.Color.green(pixel(160, 450)), 4);

        // Right to left: a fling to the right turns forward.
        pageView().fling(-5000, 0);
        settle();
        assertEquals(2, viewer.getPageIndex());

        // Jumps straight to page 4, the last page, which also raises lastPage.
        viewer.scrollToOffset(4, false);
        settle();
        assertEquals(4, viewer.getPageIndex());
        assertTrue(events.calls.contains("lastPage"));

        viewer.showPage(0, false);
        settle();
        assertEquals(0, viewer.getPageIndex());
    }

    @Test
    public void doubleTapZoomsToTheLimitWithTheLinkAreasAndAZoomedPageScrollsBeforeTurning() throws Exception {
        open("ltr");
        PageImageView image = image();
        // The fit scale is kept to compare against after zooming back out.
        float fit = image.getScale();

        doubleTap(image);
        settle();

        // The double tap zoomed in to scale 1.
        assertEquals(1f, image.getScale(), 0.001f);
        View links = ((ViewGroup) image.getParent()).getChildAt(1);
        assertEquals(image.getScale(), links.getScaleX(), 0.001f);
        // At scale 1, as here, the correction term is 0, so the link layer's x must match the
        // page's left edge on screen.
        assertEquals(image.sourceToViewCoord(0, 0).x, links.getX() - 600 * (1 - image.getScale()) / 2, 1f);
        // A layout pass of the link areas keeps the zoom.
        links.requestLayout();
        settle();
        assertEquals(1f, image.getScale(), 0.001f);

        // While zoomed in, this step doesn't turn the page, so the index stays at 0.
        viewer.goToPage(1);
        settle();
        assertEquals(0, viewer.getPageIndex());

        // A second double tap returns to the fit scale.
        doubleTap(image);
        settle();
        assertEquals(fit, image.getScale(), 0.001f);
    }

    @Test
    public void aTapReachesTheViewerAndALinkJumpsWithBackInReverseOrder() throws Exception {
        open("ltr");
        PageImageView image = image();
        // The assert message lists all recorded calls if the tap is missing.
        tap(image, 100, 400, SystemClock.uptimeMillis());
        settle();
        assertTrue(events.calls.toString(), events.calls.contains("tap"));

        // Page 0 links to page 2, and page 2 links to page 4.
        followLink();
        assertEquals(2, viewer.getPageIndex());
        followLink();
        assertEquals(4, viewer.getPageIndex());
        // getCurrentPosition is 2 after two jumps, and 0 again after the two closes below.
        assertEquals(2, viewer.getCurrentPosition());

        // Each close() undoes one jump in reverse order: 4 back to 2, then 2 back to 0.
        viewer.close();
        settle();
        assertEquals(2, viewer.getPageIndex());
        viewer.close();
        settle();
        assertEquals(0, viewer.getPageIndex());
        assertEquals(0, viewer.getCurrentPosition());
    }

    /** Taps the link area of the current page and jumps as ViewerFragment does. */
    void followLink() throws Exception {
        // The link layer is the image's sibling at index 1. Its first child is the current page's
        // only link area.
        ViewGroup links = (ViewGroup) ((ViewGroup) image().getParent()).getChildAt(1);
        // (10,10) is inside the area, in the area's own coordinates.
        tap(links.getChildAt(0), 10, 10, SystemClock.uptimeMillis());
        // The newest recorded call must be the link report. Its second word is the index given to
        // showPage().
        String link = events.calls.get(events.calls.size() - 1);
        assertTrue(link, link.startsWith("link "));
        // The jump is made with true, unlike the plain showPage() calls elsewhere, and close()
        // later steps back along these jumps.
        viewer.showPage(Long.parseLong(link.split(" ")[1]), true);
        settle();
    }

    @Test
    public void thumbnailLoadsThePageImage() throws Exception {
        open("rtl");
        ImageView thumbnail = new ImageView(activity);

        // true means the load was accepted; the bitmap itself arrives during settle().
        assertTrue(viewer.loadThumbnail(thumbnail, BasePageLocator.builder().pageIndex(3L).build()));
        settle();

        // Width 600 is the page's full source width.
        assertEquals(600, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
    }
}
