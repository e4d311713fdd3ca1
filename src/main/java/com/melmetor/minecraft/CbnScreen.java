/*
 * Runs a browser page (from html() or an asset document) as a Minecraft screen: it draws the
 * page's frames as a texture and forwards mouse, scroll, keyboard and clipboard input to it. init
 * creates the browser. Each render frame and each tick polls input, drains page commands and keeps
 * the raster size in step with the window; render also uploads frames and draws them, and tick
 * sends state JSON and media on an interval and may swap in a replacement browser. Closing takes
 * three steps: onClose asks the page to close and marks the screen closing, tick returns to the
 * parent 320 ms later, and removed saves and releases everything. Any caught error sets failure,
 * which stops browser work and shows the message in place of the surface.
 */
package com.melmetor.minecraft;

import com.melmetor.browser.AnimatedMedia;
import com.melmetor.browser.AssetDocument;
import com.melmetor.browser.AsyncBrowser;
import com.melmetor.browser.BrowserInput;
import com.melmetor.core.DisplayMetrics;
import com.melmetor.core.DisplayMetricsPublisher;
import com.melmetor.core.InputCaptureMode;
import com.melmetor.core.SurfaceLayout;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.nio.file.Path;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;
import org.slf4j.LoggerFactory;

/** Native Screen that hosts a browser surface for CBN renderers. */
public abstract class CbnScreen extends Screen {
    /**
     * Texture ID under which CbnSurfaceTexture registers each surface it allocates; the render
     * pass blits from the same ID.
     */
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("cbn","screen");
    private final Screen parent;
    private final Path directory;
    private AsyncBrowser browser;
    private BrowserInput input;
    private final CbnSurfaceTexture texture=new CbnSurfaceTexture(TEXTURE,"CBN browser surface");
    /**
     * Once non-null, render and tick stop touching the browser, input is ignored, and this text is
     * drawn centred.
     */
    private String failure;
    private boolean closing,removed;
    /**
     * lastState holds the System.nanoTime of the last state delivery; closingAt is a
     * System.currentTimeMillis deadline.
     */
    private long lastState,closingAt;
    /**
     * lastX starts at Integer.MIN_VALUE so the next move is never dropped as a duplicate; held is
     * the mapped button of the last press, or 0 when none is down.
     */
    private int lastX=Integer.MIN_VALUE,lastY,held;
    /**
     * layout is the fitted interface frame in window pixels, dragLayout is that frame frozen at
     * mouse-down, and rasterLayout is the size and scale the browser currently renders at.
     */
    private SurfaceLayout layout,dragLayout,rasterLayout;
    private DisplayMetricsPublisher displayMetrics=new DisplayMetricsPublisher();
    protected CbnScreen(Screen parent,Path directory){super(Component.literal("CBN"));this.parent=parent;this.directory=directory;}
    protected abstract String html() throws Exception;
    /** Override to load the page from an asset document instead of html(). */
    protected AssetDocument assetDocument() throws Exception { return null; }
    /**
     * Serialised page state, sent by tick no more often than stateIntervalNanos and only when the
     * browser accepts state.
     */
    protected abstract String stateJson();
    /**
     * Receives each JSON batch polled from the page; it may close the screen, which
     * consumeCommands checks for after every call.
     */
    protected abstract void commands(String json);
    protected abstract void saveChanges();
    /**
     * Called after every browser creation, including replacements, once the close callback and
     * input controller are set up.
     */
    protected void configureBrowser(AsyncBrowser browser) {}
    /** Optionally supplies a browser that replaces the current one. */
    protected AsyncBrowser replacementBrowser(com.melmetor.core.ViewSize size,double deviceScale){return null;}
    /** Evaluates JavaScript in the CBN browser for inspection. */
    protected final java.util.concurrent.CompletableFuture<String> inspectBrowser(String script){
        return browser==null?java.util.concurrent.CompletableFuture.failedFuture(new IllegalStateException("Browser not initialized")):browser.evaluate(script);
    }
    /** Publishes a binding patch to the browser; false when there is no browser. */
    protected final boolean publishBindings(com.melmetor.core.BindingPatch patch){
        return browser!=null&&browser.bindings(patch);
    }
    /** Optional override; defaults to 1.55. */
    protected double interfaceScale() { return 1.55; }
    /** Optional override; only full-window renderers should opt in. */
    protected boolean fullWindowSurface(){return false;}
    /** Optional override for the interval between state deliveries. */
    protected long stateIntervalNanos(){return 50_000_000L;}
    /** Optional hook after the surface is drawn, for native overlays. */
    protected void afterSurface(GuiGraphicsExtractor g, SurfaceLayout layout) {}
    /** Exposes the latest surface frame for native effects. */
    protected final AsyncBrowser.SurfaceFrame nativeSurfaceFrame(){return texture.frame();}
    protected void beforeSurface(GuiGraphicsExtractor g, SurfaceLayout layout) {}
    /** Optional animated media sources, sent to the browser when they change. */
    protected java.util.Map<String,AnimatedMedia.Request> mediaSources(){return java.util.Map.of();}
    private java.util.Map<String,AnimatedMedia.Request> lastMedia=java.util.Map.of();

    /** Returns the failure message, or whether the surface is ready or still loading. */
    public final String diagnosticStatus(){return failure!=null?failure:texture.ready()?"ready":"loading";}
    /** Returns the live CSS-pixel frame layout for smoke-test geometry verification. */
    public final SurfaceLayout diagnosticLayout(){return layout;}
    /** Returns the count of animated media frames, or 0 without a browser. */
    public final long diagnosticMediaFrames(){return browser==null?0:browser.mediaFrames();}
    /** Returns concise worker timing evidence for automated performance verification. */
    public final String diagnosticTimings(){
        // Converts nanoseconds to milliseconds with one decimal; Locale.ROOT keeps '.' as the
        // separator, e.g. 12_345_678 ns gives "paint=12.3ms".
        return browser==null?"loading":String.format(java.util.Locale.ROOT,
            "paint=%.1fms media=%.1fms total=%.1fms",browser.lastPaintNanos()/1_000_000d,
            browser.lastMediaNanos()/1_000_000d,browser.lastFrameNanos()/1_000_000d);
    }
    /**
     * Returns at once if a browser exists or startup already failed, so a repeated init call
     * creates no second browser. The asset document is used when present, and html() is called
     * only when it is null. LinkageError is caught along with exceptions, so a link failure ends
     * in a failure message.
     */
    @Override protected void init(){
        if(browser!=null||failure!=null)return;
        try {
            layout=desiredLayout();
            rasterLayout=fullWindowSurface()?windowLayout():layout;
            AssetDocument document=assetDocument();
            browser=document==null
                ?new AsyncBrowser(directory,rasterLayout.size(),rasterLayout.deviceScale(),html(),true)
                :new AsyncBrowser(directory,rasterLayout.size(),rasterLayout.deviceScale(),document,true);
            browser.callbacks().register("ui.close",payload->onClose());
            input=browser.inputController(control->{});
            input.mode(InputCaptureMode.ALL);
            configureBrowser(browser);
            publishDisplayMetrics();
        } catch(Exception | LinkageError ex){ fail("CBN could not start",ex); }
    }
    @Override public boolean isPauseScreen(){return false;}
    @Override public void extractBackground(GuiGraphicsExtractor g,int x,int y,float partial){}
    /**
     * Polls input and drains commands every frame as well as every tick. When no button is held,
     * or the surface covers the full window, the browser is resized to match the raster layout;
     * during a drag the old size is kept. The pose is scaled by 1/guiScale so layouts measured in
     * window pixels draw 1:1, e.g. a GUI scale of 2 draws at 0.5.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor g,int mx,int my,float partial){
        try {
            if(browser!=null&&failure==null){
                input.applicationFocused(minecraft.isWindowActive());
                input.poll();
                consumeCommands();
                // A command may have closed the screen; removed() has then nulled the browser, so
                // going on would fail.
                if(removed)return;
                if(browser.failure()!=null)throw new IllegalStateException("Browser worker failed",browser.failure());
                SurfaceLayout desired=desiredLayout();
                if(!desired.equals(layout))layout=desired;
                SurfaceLayout raster=fullWindowSurface()?windowLayout():desired;
                if((held==0||fullWindowSurface())&&(!raster.size().equals(rasterLayout.size())
                    ||raster.deviceScale()!=rasterLayout.deviceScale())){
                    browser.resize(raster.size(),raster.deviceScale());rasterLayout=raster;
                }
                texture.update(browser);
            }
            if(texture.ready()){
                g.pose().pushMatrix();
                try {
                    float inverse=(float)(1d/minecraft.getWindow().getGuiScale());g.pose().scale(inverse,inverse);beforeSurface(g,layout);
                    int w=texture.width(),h=texture.height();
                    SurfaceLayout output=fullWindowSurface()?windowLayout():layout;
                    // Draws the whole texture (0,0 to w,h) stretched to the layout's display size,
                    // using premultiplied alpha.
                    g.blit(RenderPipelines.GUI_TEXTURED_PREMULTIPLIED_ALPHA,TEXTURE,output.left(),output.top(),0,0,output.displayWidth(),output.displayHeight(),w,h,w,h);afterSurface(g,output);
                } finally { g.pose().popMatrix(); }
            }
        } catch(RuntimeException | LinkageError ex){ fail("CBN render error",ex); }
        // Shown whenever no frame has arrived yet or a failure has occurred, including on the same
        // frame the failure was raised.
        if(failure!=null||!texture.ready()){
            g.centeredText(font,failure==null?"Loading CBN…":failure,width/2,height/2-12,0xffffffff);
            g.centeredText(font,"Escape returns to Minecraft.",width/2,height/2+8,0xffbbd0c1);
        }
    }
    @Override public void tick(){
        // Skips work after removal and while another screen is on top.
        if(removed|| minecraft.gui.screen()!=this) return;
        if(browser!=null&&failure==null){
            try {
                input.applicationFocused(minecraft.isWindowActive());
                input.poll();
                consumeCommands();
                if(removed)return;
                // A replacement is sought only when not closing and no button is held. The old
                // input, browser, texture and metrics publisher are all closed first. Then drag
                // state and the move sentinel are reset, lastState becomes 0 so state goes out on
                // this tick, and lastMedia becomes empty so non-empty sources are sent again.
                if(!closing&&held==0){
                    AsyncBrowser replacement=replacementBrowser(rasterLayout.size(),rasterLayout.deviceScale());
                    if(replacement!=null){
                        input.close();
                        browser.close();
                        texture.close();
                        displayMetrics.close();displayMetrics=new DisplayMetricsPublisher();
                        browser=replacement;
                        browser.callbacks().register("ui.close",payload->onClose());
                        input=browser.inputController(control->{});
                        input.mode(InputCaptureMode.ALL);
                        dragLayout=null;lastX=Integer.MIN_VALUE;lastState=0L;lastMedia=java.util.Map.of();
                        configureBrowser(browser);
                    }
                }
                long now=System.nanoTime();publishDisplayMetrics();
                // Media goes out only when the map differs from the last copy sent; Map.copyOf
                // snapshots it so later changes to the caller's map are still detected.
                if(now-lastState>=stateIntervalNanos()&&browser.acceptsState()){lastState=now;
                    java.util.Map<String,AnimatedMedia.Request> sources=mediaSources();
                    if(!sources.equals(lastMedia)){browser.media(sources);lastMedia=java.util.Map.copyOf(sources);}
                    browser.state(stateJson());
                }
            } catch(RuntimeException | LinkageError ex){ fail("CBN bridge error",ex); }
        }
        // The 320 ms delay starts in onClose; the parent is restored only if this screen is still
        // the one shown.
        if(closing&&System.currentTimeMillis()>=closingAt){closing=false;if(minecraft.gui.screen()==this)minecraft.gui.setScreen(parent);}
    }
    /**
     * Polls at most eight command batches per call so one frame cannot spin on a steady stream,
     * then calls dispatch(16) on the callbacks. It stops early if a command removed the screen.
     */
    private void consumeCommands(){
        for(int i=0;i<8;i++){
            String pending=browser.pollCommands();
            if(pending==null)break;
            commands(pending);
            if(removed)return;
        }
        browser.callbacks().dispatch(16);
    }

    private SurfaceLayout desiredLayout(){
        return SurfaceLayout.fit(minecraft.getWindow().getWidth(),minecraft.getWindow().getHeight(),interfaceScale());
    }
    private void publishDisplayMetrics(){
        Window window=minecraft.getWindow();
        // Non-finite scales become 1 and the rest are clamped to [0.1, 8], e.g. 1.55 stays, 20
        // becomes 8.
        double scale=interfaceScale();scale=Double.isFinite(scale)?Math.max(.1d,Math.min(8d,scale)):1d;
        // Window sizes are floored at 1 so a minimised window of 0×0 still yields valid metrics;
        // the last argument reports whether a button is held.
        displayMetrics.update(new DisplayMetrics(Math.max(1,window.getWidth()),Math.max(1,window.getHeight()),
            window.getGuiScale(),scale,rasterLayout,fullWindowSurface()?windowLayout():layout,held!=0),browser::bindings);
    }
    /** Layout of an interface covering the whole window. */
    private SurfaceLayout windowLayout(){
        return SurfaceLayout.fullscreenInterface(minecraft.getWindow().getWidth(),minecraft.getWindow().getHeight());
    }
    /**
     * Only the first failure is logged, but the message is overwritten each time, so it shows the
     * latest error.
     */
    private void fail(String message,Throwable ex){if(failure==null)LoggerFactory.getLogger("CBN").error(message,ex);failure=message+": "+ex.getMessage();}
    private boolean interactive(){return browser!=null&&failure==null&&!closing;}
    /** Pointer event types: 0 move, 1 down, 2 up. */
    private void pointer(int type,double x,double y,int button){
        if(!interactive())return;
        SurfaceLayout inputLayout=dragLayout!=null?dragLayout:layout;
        int px=fullWindowSurface()?rasterLayout.viewportCssX(x,minecraft.getWindow().getGuiScale()):inputLayout.cssX(x,minecraft.getWindow().getGuiScale());
        int py=fullWindowSurface()?rasterLayout.viewportCssY(y,minecraft.getWindow().getGuiScale()):inputLayout.cssY(y,minecraft.getWindow().getGuiScale());
        if(type==0&&px==lastX&&py==lastY)return;
        lastX=px;lastY=py;
        if(type==0)input.mouseMove(px,py,true);else if(type==1)input.mouseDown(button,px,py,true);else input.mouseUp(button,px,py);
    }
    /**
     * GLFW left (0) becomes 1, right (1) becomes 3, and any other button becomes 2.
     */
    private static int button(int mouse){return mouse==0?1:mouse==1?3:2;}
    @Override public void mouseMoved(double x,double y){pointer(0,x,y,held);}
    /**
     * Freezes the layout and records the button before sending the down event, so pointer() uses
     * the frozen frame.
     */
    @Override public boolean mouseClicked(MouseButtonEvent event,boolean doubleClick){dragLayout=layout;held=button(event.button());pointer(1,event.x(),event.y(),held);return true;}
    /**
     * The up event carries the released button, not held. Afterwards the drag frame is cleared and
     * the sentinel is restored so the next move is always sent.
     */
    @Override public boolean mouseReleased(MouseButtonEvent event){pointer(2,event.x(),event.y(),button(event.button()));held=0;dragLayout=null;lastX=Integer.MIN_VALUE;return true;}
    @Override public boolean mouseDragged(MouseButtonEvent event,double dx,double dy){pointer(0,event.x(),event.y(),held);return true;}
    /**
     * Scroll amounts are scaled by 45 and truncated, e.g. dy=1.0 sends 45 and dy=0.5 sends 22.
     */
    @Override public boolean mouseScrolled(double x,double y,double dx,double dy){if(interactive())input.scroll((int)(dx*45),(int)(dy*45),true);return true;}
    /**
     * When the browser is not interactive, Escape closes straight away. All other keys go to key()
     * as down events, and every key reports handled.
     */
    @Override public boolean keyPressed(KeyEvent event){
        if(event.key()==InputConstants.KEY_ESCAPE&&interactive()){
            // The page gets the first chance to handle Escape; the screen closes only if it does
            // not return "true", or if its handler fails. The result arrives off-thread, so it is
            // handed to the client thread.
            browser.evaluate("window.CBN && window.CBN.escape ? String(window.CBN.escape()) : 'false'").exceptionally(failed->"false").thenAccept(handled->minecraft.execute(()->{if(!removed&&!handled.equals("true"))onClose();}));
        }else if(event.key()==InputConstants.KEY_ESCAPE){onClose();}else key(event,2);return true;
    }
    @Override public boolean keyReleased(KeyEvent event){key(event,1);return true;}
    /** Key event types: 1 up, 2 down. */
    private void key(KeyEvent event,int type){
        if(!interactive())return;
        int raw=event.key();
        // Negative codes, such as GLFW's unknown key, are not forwarded.
        if(raw<0)return;
        // Shift maps to 8, alt to 1 and super to 4, while control keeps its GLFW bit value of 2.
        int modifiers=event.modifiers(),webModifiers=((modifiers&GLFW.GLFW_MOD_SHIFT)!=0?8:0)|modifiers&GLFW.GLFW_MOD_CONTROL|((modifiers&GLFW.GLFW_MOD_ALT)!=0?1:0)|((modifiers&GLFW.GLFW_MOD_SUPER)!=0?4:0);
        if(type==1){input.keyUp(raw,webModifiers);return;}
        // Ctrl+V sends the key with code 0, then pastes the clipboard as character input capped at
        // 2048 chars; an empty clipboard sends no text.
        if(type==2&&(event.modifiers()&GLFW.GLFW_MOD_CONTROL)!=0&&raw==GLFW.GLFW_KEY_V){
            input.keyDown(raw,0,webModifiers);String clipboard=minecraft.keyboardHandler.getClipboard();
            if(!clipboard.isEmpty())input.character(clipboard.substring(0,Math.min(2048,clipboard.length())));return;
        }
        // Ctrl+C or Ctrl+X reads the selection from the page, returning '' for a password field.
        // For X it also deletes the selection from a writable field and fires an input event. A
        // non-empty result is put on the clipboard on the client thread, unless the screen was
        // removed meanwhile.
        if(type==2&&(event.modifiers()&GLFW.GLFW_MOD_CONTROL)!=0&&(raw==GLFW.GLFW_KEY_C||raw==GLFW.GLFW_KEY_X)){
            input.keyDown(raw,0,webModifiers);browser.evaluate("(()=>{let e=document.activeElement;if(e&&e.type==='password')return '';let s=e&&typeof e.selectionStart==='number'?e.value.substring(e.selectionStart,e.selectionEnd):String(window.getSelection());"+(raw==GLFW.GLFW_KEY_X?"if(s&&e&&typeof e.setRangeText==='function'&&!e.readOnly&&!e.disabled){e.setRangeText('');e.dispatchEvent(new Event('input',{bubbles:true}))}":"")+"return s})()").thenAccept(selected->minecraft.execute(()->{if(!removed&&!selected.isEmpty())minecraft.keyboardHandler.setClipboard(selected);}));return;
        }
        // Editing and navigation keys map to DOM key codes; other keys from 256 up send 0.
        int web=raw>=256?switch(raw){case GLFW.GLFW_KEY_ENTER -> 13;case GLFW.GLFW_KEY_TAB -> 9;case GLFW.GLFW_KEY_BACKSPACE -> 8;case GLFW.GLFW_KEY_INSERT -> 45;case GLFW.GLFW_KEY_DELETE -> 46;case GLFW.GLFW_KEY_RIGHT -> 39;case GLFW.GLFW_KEY_LEFT -> 37;case GLFW.GLFW_KEY_DOWN -> 40;case GLFW.GLFW_KEY_UP -> 38;case GLFW.GLFW_KEY_PAGE_UP -> 33;case GLFW.GLFW_KEY_PAGE_DOWN -> 34;case GLFW.GLFW_KEY_HOME -> 36;case GLFW.GLFW_KEY_END -> 35;default -> 0;}:raw;
        // Codes below 256 pass through unchanged, e.g. GLFW A is 65; Enter (257) becomes 13.
        input.keyDown(event.key(),web,webModifiers);
    }
    @Override public boolean charTyped(CharacterEvent event){if(interactive())input.character(event.codepointAsString());return true;}
    /**
     * Runs only once because closing is set first. Input is closed at once so the page gets no
     * more events. If asking the page to close throws, or there is no working browser, the parent
     * is restored immediately.
     */
    @Override public void onClose(){
        if(closing)return;closing=true;closingAt=System.currentTimeMillis()+320;
        if(input!=null)input.close();
        if(browser!=null&&failure==null){try { browser.evaluate("window.CBN && window.CBN.close()"); } catch(RuntimeException ex){ minecraft.gui.setScreen(parent);} }else minecraft.gui.setScreen(parent);
    }
    /**
     * Nested finally blocks ensure input and browser are closed even if saveChanges throws, and
     * the texture is closed even if closing the browser throws.
     */
    @Override public void removed(){
        removed=true;displayMetrics.close();try{saveChanges();}finally{try{if(input!=null)input.close();if(browser!=null){browser.close();browser=null;}}finally{texture.close();}}
    }
}
