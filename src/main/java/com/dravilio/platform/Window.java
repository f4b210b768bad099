package com.dravilio.platform;

import com.dravilio.app.Log;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Objects;

import org.lwjgl.glfw.Callbacks;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.glfw.GLFWImage;
import org.lwjgl.glfw.GLFWVidMode;
import org.lwjgl.opengl.GL;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Owns the GLFW window and its OpenGL 3.3 core context, reacting to framebuffer-size callbacks.
 *
 * <p>
 * Platform selection happens in {@link #initGlfw()} because it must precede {@code glfwInit}. See
 * that method for the policy.
 */
public final class Window {

    private final long handle;
    private int width;
    private int height;
    /** The window's size in screen coordinates — the space the cursor is reported in. */
    private int screenWidth;
    private int screenHeight;
    private boolean resized;
    /** Whether the raw-motion mode has been chosen and reported yet — log it once, not per capture. */
    private boolean rawLogged;

    public Window(String title, int requestedWidth, int requestedHeight, boolean fullscreen) {
        // Installed before glfwInit, so initialisation failures are logged too.
        GLFWErrorCallback.create((code, description) ->
                Log.warn("GLFW " + errorName(code) + ": " + MemoryUtil.memUTF8(description))).set();

        if (!initGlfw()) {
            throw new IllegalStateException("GLFW initialisation failed");
        }
        Log.info("GLFW " + GLFW.glfwGetVersionString() + " on " + platformName());

        GLFW.glfwDefaultWindowHints();
        // The window stays hidden until the context and sizes are set up, then it is shown at the
        // end of the constructor.
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_RESIZABLE, GLFW.GLFW_TRUE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        // macOS only grants a 3.2+ core profile when forward compatibility is requested.
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        GLFW.glfwWindowHint(GLFW.GLFW_SAMPLES, 8);

        long monitor = 0;
        int w = requestedWidth;
        int h = requestedHeight;
        if (fullscreen) {
            monitor = GLFW.glfwGetPrimaryMonitor();
            // Throws NullPointerException with this message if the primary monitor reports no
            // mode.
            GLFWVidMode mode = Objects.requireNonNull(GLFW.glfwGetVideoMode(monitor), "no video mode");
            w = mode.width();
            h = mode.height();
        }

        // A non-zero monitor makes the window fullscreen at the monitor's current mode size.
        handle = GLFW.glfwCreateWindow(w, h, title, monitor, 0);
        if (handle == 0) {
            throw new IllegalStateException("Could not create an OpenGL 3.3 window");
        }
        // Centre windowed mode on the primary monitor. Not under Wayland, where the compositor
        // owns placement.
        if (!fullscreen && GLFW.glfwGetPlatform() != GLFW.GLFW_PLATFORM_WAYLAND) {
            GLFWVidMode mode = GLFW.glfwGetVideoMode(GLFW.glfwGetPrimaryMonitor());
            if (mode != null) {
                // Example: a 1280-wide window on a 1920-wide mode lands at x = 320. A window
                // larger than the mode gets a negative offset.
                GLFW.glfwSetWindowPos(handle, (mode.width() - w) / 2, (mode.height() - h) / 2);
            }
        }
        // Framebuffer size is in pixels and may differ from the window size, so the viewport and
        // aspect must use these values.
        GLFW.glfwSetFramebufferSizeCallback(handle, (win, framebufferWidth, framebufferHeight) -> {
            this.width = framebufferWidth;
            this.height = framebufferHeight;
            this.resized = true;
        });
        // Window size in screen coordinates, matching the space the cursor is reported in.
        // On a HiDPI display this is smaller than the framebuffer.
        GLFW.glfwSetWindowSizeCallback(handle, (win, sw, sh) -> {
            this.screenWidth = sw;
            this.screenHeight = sh;
        });

        // The context must be current before glfwSwapInterval and GL.createCapabilities act on it.
        GLFW.glfwMakeContextCurrent(handle);
        // Pace to the monitor by default; setVsync can turn it off.
        GLFW.glfwSwapInterval(1);
        GL.createCapabilities();

        // Callbacks fire only on later changes, so the initial sizes are read directly here.
        // resized therefore starts false.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Both buffers are reused for the window-size query below.
            IntBuffer fbw = stack.mallocInt(1), fbh = stack.mallocInt(1);
            GLFW.glfwGetFramebufferSize(handle, fbw, fbh);
            width = fbw.get(0);
            height = fbh.get(0);
            GLFW.glfwGetWindowSize(handle, fbw, fbh);
            screenWidth = fbw.get(0);
            screenHeight = fbh.get(0);
        }
        GLFW.glfwShowWindow(handle);
    }

    /** Window width in screen coordinates — the space the cursor is reported in. */
    public int screenWidth() {
        return screenWidth;
    }

    /** Window height in screen coordinates. */
    public int screenHeight() {
        return screenHeight;
    }

    /**
     * Set the window's title bar / taskbar icon from raw RGBA images, one per entry in
     * {@code sizes}. GLFW copies the pixels, so the buffers are released on return.
     */
    public void setIcon(int[] sizes, byte[][] rgba) {
        ByteBuffer[] pixels = new ByteBuffer[sizes.length];
        // Each image is square (sizes[i] by sizes[i]), so rgba[i] must hold sizes[i] * sizes[i] *
        // 4 bytes. For example, 32 needs 4096. The finally block also frees buffers allocated
        // before an exception.
        try (GLFWImage.Buffer images = GLFWImage.malloc(sizes.length)) {
            for (int i = 0; i < sizes.length; i++) {
                pixels[i] = MemoryUtil.memAlloc(rgba[i].length);
                pixels[i].put(rgba[i]).flip();
                images.position(i).width(sizes[i]).height(sizes[i]).pixels(pixels[i]);
            }
            // LWJGL passes the buffer from its current position. After the loop that position is
            // the last entry, so it is rewound to include every image.
            images.position(0);
            GLFW.glfwSetWindowIcon(handle, images);
        } finally {
            for (ByteBuffer p : pixels) {
                if (p != null) MemoryUtil.memFree(p);
            }
        }
    }

    /** VSync on pacing to the monitor; off lets the loop free-run. */
    public void setVsync(boolean on) {
        GLFW.glfwSwapInterval(on ? 1 : 0);
    }

    /**
     * Initialise GLFW, choosing the backend on Linux.
     *
     * <p>
     * X11 is preferred when {@code DISPLAY} is set and the build supports it, unless
     * {@code LOWPOLY_PLATFORM=wayland} asks for native Wayland; then Wayland via
     * {@code WAYLAND_DISPLAY}; otherwise GLFW picks.
     */
    private static boolean initGlfw() {
        String os = System.getProperty("os.name", "").toLowerCase();
        // Anything not matching Windows or macOS goes through the Linux backend selection.
        boolean linux = !os.contains("win") && !os.contains("mac");
        if (!linux) {
            return GLFW.glfwInit();
        }

        String wanted = System.getenv("LOWPOLY_PLATFORM");
        boolean nativeWayland = "wayland".equalsIgnoreCase(wanted);
        boolean haveX = System.getenv("DISPLAY") != null
                && GLFW.glfwPlatformSupported(GLFW.GLFW_PLATFORM_X11);
        boolean haveWayland = System.getenv("WAYLAND_DISPLAY") != null
                && GLFW.glfwPlatformSupported(GLFW.GLFW_PLATFORM_WAYLAND);

        // Prefer X11 when it works, even under a live Wayland session.
        if (haveX && !nativeWayland) {
            // An init hint only takes effect on the next glfwInit call, so it must be set first.
            GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_X11);
            if (GLFW.glfwInit()) return true;
            Log.warn("X11 is not usable, trying Wayland");
        }
        if (haveWayland) {
            GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_WAYLAND);
            if (GLFW.glfwInit()) return true;
        }
        // Last resort: let GLFW pick.
        GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_ANY_PLATFORM);
        return GLFW.glfwInit();
    }

    private static String platformName() {
        return switch (GLFW.glfwGetPlatform()) {
            case GLFW.GLFW_PLATFORM_WAYLAND -> "Wayland";
            case GLFW.GLFW_PLATFORM_X11 -> "X11";
            case GLFW.GLFW_PLATFORM_WIN32 -> "Windows";
            case GLFW.GLFW_PLATFORM_COCOA -> "macOS";
            default -> "an unknown platform";
        };
    }

    private static String errorName(int code) {
        return switch (code) {
            case GLFW.GLFW_PLATFORM_UNAVAILABLE -> "platform unavailable";
            case GLFW.GLFW_PLATFORM_ERROR -> "platform error";
            case GLFW.GLFW_API_UNAVAILABLE -> "API unavailable";
            case GLFW.GLFW_VERSION_UNAVAILABLE -> "version unavailable";
            case GLFW.GLFW_INVALID_VALUE -> "invalid value";
            case GLFW.GLFW_OUT_OF_MEMORY -> "out of memory";
            case GLFW.GLFW_FORMAT_UNAVAILABLE -> "format unavailable";
            case GLFW.GLFW_NO_WINDOW_CONTEXT -> "no window context";
            case GLFW.GLFW_NOT_INITIALIZED -> "not initialised";
            case GLFW.GLFW_NO_CURRENT_CONTEXT -> "no current context";
            case GLFW.GLFW_INVALID_ENUM -> "invalid enum";
            case GLFW.GLFW_FEATURE_UNAVAILABLE -> "feature unavailable";
            case GLFW.GLFW_FEATURE_UNIMPLEMENTED -> "feature unimplemented";
            default -> "error " + code;
        };
    }

    public long handle() {
        return handle;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public float aspect() {
        // Height is 0 while minimised; returning 1 avoids dividing by zero.
        return height == 0 ? 1f : (float) width / height;
    }

    /** True once after the window is resized; the caller should resize the viewport. */
    public boolean consumeResized() {
        // Read-and-clear, so each resize is reported to one caller only.
        boolean r = resized;
        resized = false;
        return r;
    }

    public boolean shouldClose() {
        return GLFW.glfwWindowShouldClose(handle);
    }

    public void requestClose() {
        GLFW.glfwSetWindowShouldClose(handle, true);
    }

    public void pollEvents() {
        GLFW.glfwPollEvents();
    }

    public void swapBuffers() {
        GLFW.glfwSwapBuffers(handle);
    }

    public void setTitle(String title) {
        GLFW.glfwSetWindowTitle(handle, title);
    }

    /** Capture the cursor and toggle raw (unaccelerated) mouse deltas for mouselook. */
    public void captureCursor(boolean capture) {
        // A disabled cursor is hidden and locked to the window, giving unbounded motion for
        // mouselook.
        GLFW.glfwSetInputMode(handle, GLFW.GLFW_CURSOR,
                capture ? GLFW.GLFW_CURSOR_DISABLED : GLFW.GLFW_CURSOR_NORMAL);
        if (capture) {
            boolean raw = rawMouseWanted();
            // Only set while capturing. GLFW applies raw motion only to a disabled cursor, so
            // releasing leaves the mode untouched.
            GLFW.glfwSetInputMode(handle, GLFW.GLFW_RAW_MOUSE_MOTION,
                    raw ? GLFW.GLFW_TRUE : GLFW.GLFW_FALSE);
            if (!rawLogged) {
                rawLogged = true;
                Log.info("mouse look: " + (raw ? "raw motion" : "cursor motion")
                        + " on " + platformName());
            }
        }
    }

    /**
     * Whether raw motion should be requested. Off for XWayland (X11 with {@code WAYLAND_DISPLAY}
     * set). Override with {@code LOWPOLY_RAW_MOUSE=1} (force on, if supported) or {@code =0}
     * (force off).
     */
    private static boolean rawMouseWanted() {
        String forced = System.getenv("LOWPOLY_RAW_MOUSE");
        // Forcing on still yields false when unsupported, so raw motion is never requested where
        // GLFW cannot provide it.
        if ("1".equals(forced)) return GLFW.glfwRawMouseMotionSupported();
        if ("0".equals(forced)) return false;
        boolean xwayland = GLFW.glfwGetPlatform() == GLFW.GLFW_PLATFORM_X11
                && System.getenv("WAYLAND_DISPLAY") != null;
        return !xwayland && GLFW.glfwRawMouseMotionSupported();
    }

    public void dispose() {
        // Callbacks are freed while the handle is still valid, before the window is destroyed.
        Callbacks.glfwFreeCallbacks(handle);
        GLFW.glfwDestroyWindow(handle);
        GLFW.glfwTerminate();
        // The error callback is removed last, so errors raised during teardown are still logged.
        GLFWErrorCallback cb = GLFW.glfwSetErrorCallback(null);
        if (cb != null) cb.free();
    }
}
