package com.dravilio.app;

import com.dravilio.audio.AudioEngine;
import com.dravilio.math.Mat4;
import com.dravilio.net.Client;
import com.dravilio.net.InputHistory;
import com.dravilio.net.RemotePlayer;
import com.dravilio.net.Wire;
import com.dravilio.platform.Input;
import com.dravilio.platform.Window;
import com.dravilio.player.Character;
import com.dravilio.player.Controls;
import com.dravilio.player.Fist;
import com.dravilio.player.Inventory;
import com.dravilio.player.KeyRepeat;
import com.dravilio.player.Player;
import com.dravilio.player.Puncher;
import com.dravilio.render.Camera;
import com.dravilio.render.Clouds;
import com.dravilio.render.DayCycle;
import com.dravilio.render.Mesh;
import com.dravilio.render.MeshBuilder;
import com.dravilio.render.Renderer;
import com.dravilio.render.Screenshot;
import com.dravilio.render.Sky;
import com.dravilio.server.GameServer;
import com.dravilio.tools.IconGenerator;
import com.dravilio.ui.Chat;
import com.dravilio.ui.Hotbar;
import com.dravilio.ui.Hud;
import com.dravilio.ui.KeyNames;
import com.dravilio.ui.Menu;
import com.dravilio.ui.Roster;
import com.dravilio.ui.Screens;
import com.dravilio.world.Arena;
import com.dravilio.world.Fragments;
import com.dravilio.world.Item;
import com.dravilio.world.Loot;
import com.dravilio.world.Prop;
import com.dravilio.world.Props;
import com.dravilio.world.World;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

/**
 * The game as the player sees it. The simulation runs on a {@link GameServer},
 * either a remote one or one started inside this process for solo play; this
 * class connects to it, sends the player's inputs, and renders what comes back.
 *
 * <p>The local player is predicted: every input is applied at once, recorded in
 * an {@link InputHistory}, and replayed on top of each state update the server
 * sends for it (reconciliation). Other players are drawn from what each
 * {@link RemotePlayer} interpolates between the updates it received.
 *
 * <p>Around the world sit the menu, chat, hotbar and roster, all local
 * presentation.
 */
public final class Game {

    /** Fixed simulation timestep, seconds: 60 Hz. */
    private static final double STEP = 1.0 / GameServer.TICK_RATE;

    /** Clamp on a single frame's time delta, so a stall cannot explode physics. */
    private static final double MAX_FRAME = 0.25;

    /** How often a ping is sent to the server, seconds. */
    private static final double PING_INTERVAL = 2.0;

    /** How far away a hit or a break can be heard, metres. */
    private static final float HEARING_RANGE = 30f;

    /** Whether the menu is up or the world is being played. */
    private enum State { MENU, PLAYING }

    private final Config config;

    /** Reused every frame — never allocated in the loop. */
    private final Mat4 identity = new Mat4();
    private final Mat4 skyModel = new Mat4();
    private final Mat4 cloudModel = new Mat4();
    private final Mat4 propModel = new Mat4();
    private final Mat4 scratch = new Mat4();

    private final Menu menu = new Menu();
    private final Menu.In menuIn = new Menu.In();
    private Settings settings;
    private Path settingsFile;

    private Window window;
    private Input input;
    private Renderer renderer;
    private Camera camera;
    private World world;
    private Arena arena;
    private Mesh sky;
    private Mesh clouds;
    private Player player;
    private Character character;
    private Fist fist;
    private final Puncher puncher = new Puncher();
    private final Fragments fragments = new Fragments();
    private final Inventory inventory = new Inventory();
    private final Hotbar hotbar = new Hotbar();
    private final Chat chat = new Chat();
    private final Roster roster = new Roster();
    private boolean rosterHeld;
    /** Set near the end of a smoke run to hold the roster up. */
    private boolean smokeRoster;

    private final Loot.Collector localCollector = new Loot.Collector() {
        @Override public float x() { return player.x(); }
        @Override public float y() { return player.y(); }
        @Override public float z() { return player.z(); }
        @Override public boolean collect(Item item) { return false; } // the server decides; the reply comes back
    };
    private final KeyRepeat dropRepeat = new KeyRepeat();

    /** The key went down since the last frame — a tap the fixed step could otherwise miss. */
    private boolean dropTapped;
    private boolean punchTapped;
    private boolean jumpQueued;
    private static final Item[] ITEMS = Item.values();
    private final Mesh[] lootMeshes = new Mesh[ITEMS.length];
    private AudioEngine audio;
    private Hud hud;

    private State state = State.MENU;
    private boolean hasPlayed;
    private boolean thirdPerson;
    private int fps;

    // ---- the client's half of the connection ----
    private Client client;
    private GameServer embedded;
    /** Our server id once the handshake finished; -1 until then. */
    private int myId = -1;
    /** What we call ourselves, as cleaned for the wire. */
    private String myName = "";
    private final Controls controls = new Controls();
    private final InputHistory history = new InputHistory();
    /** Inputs sampled so far; the next {@link Controls#seq} is this plus one. */
    private int inputSeq;
    /** The latest server seq seen for ourselves; the replay starts after it. */
    private int pendingAck = -1;
    private final Wire.Tokens tokens = new Wire.Tokens();

    private final List<RemotePlayer> remotes = new ArrayList<>();
    /** Presentation only — one figure each, posed by what the buffer says they are doing. */
    private final List<Character> remoteFigures = new ArrayList<>();
    /** Everyone who might walk over loot: the local player and every other one. */
    private final List<Loot.Collector> collectors = new ArrayList<>();

    private double pingTimer;
    /** Round trip of the last PING/PONG, milliseconds; -1 until one has come back. */
    private int pingMillis = -1;
    private final StringBuilder hudText = new StringBuilder(32);

    // Scratch for drawing the other players as name tags over their heads.
    private final Mat4 viewProjection = new Mat4();
    private final float[] projected = new float[4];

    public Game(Config config) {
        this.config = config;
    }

    public void run() {
        try {
            init();
            loop();
        } finally {
            // dispose runs even if init fails partway, which is why it checks each field for null.
            dispose();
        }
    }

    private void init() {
        settingsFile = Log.dataDir().resolve("settings.properties");
        settings = Settings.load(settingsFile);

        window = new Window(Version.TITLE, config.width(), config.height(), config.fullscreen());
        window.setIcon(new int[] {16, 32, 48}, new byte[][] {
            IconGenerator.render(16), IconGenerator.render(32), IconGenerator.render(48)
        });
        Log.info("OpenGL " + GL11.glGetString(GL11.GL_VERSION) + " on " + GL11.glGetString(GL11.GL_RENDERER));

        input = new Input(window.handle());
        renderer = new Renderer();
        renderer.setFog(150f, 400f);

        camera = new Camera();
        camera.far = 500f;

        // The same Props factory builds the world and the loot meshes.
        Props propsFactory = new Props();
        world = World.create(propsFactory, config.startHour(), fragments);
        arena = Arena.build(world);

        // One mesh per item kind, shared by every piece of loot of that kind.
        MeshBuilder itemBuilder = new MeshBuilder(2048);
        // One builder of capacity 2048 is cleared and reused for every item kind.
        for (Item item : ITEMS) {
            itemBuilder.clear();
            item.generate(itemBuilder, propsFactory);
            lootMeshes[item.ordinal()] = itemBuilder.build();
        }
        sky = Sky.build();
        clouds = Clouds.build();
        Log.info("arena built: " + arena.triangleCount() + " static triangles, "
            + world.props().size() + " props");

        player = new Player();
        player.setPhysics(world.physics());
        player.placeAt(config.spawnX(), config.spawnZ(), (float) Math.toRadians(config.spawnYawDegrees()));
        collectors.add(localCollector);
        character = new Character();
        // Posed once before the first frame, with no time passed and no swing.
        character.update(player, 0f, 0f);
        fist = new Fist();
        thirdPerson = config.thirdPerson();
        hud = new Hud();
        audio = new AudioEngine();
        // Needs the camera, audio, player and window, so it comes after all four exist.
        applySettings();
        // A name given at startup wins over the saved one.
        menu.setName(config.name() != null ? config.name() : settings.playerName());
        menu.setServerLabel(config.serverHost().toUpperCase());

        openMenu();
        audio.playStartupChime();

        // A name given at startup joins right away, except on a smoke run,
        // which starts at the menu.
        if (config.name() != null && config.smokeFrames() == 0) {
            beginJoin(config.solo());
        }
    }

    /** Push the current settings to the parts that use them. */
    private void applySettings() {
        camera.fovDegrees = settings.fov();
        audio.setVolume(settings.volume());
        player.setSensitivity(settings.sensitivity());
        window.setVsync(settings.frameCap() == Settings.CAP_VSYNC);
    }

    private void saveSettings() {
        try {
            settings.save(settingsFile);
        } catch (IOException e) { // losing a setting is no reason to stop playing
            Log.warn("could not save settings: " + e);
        }
    }

    private void loop() {
        double last = GLFW.glfwGetTime();
        double accumulator = 0.0;
        double fpsTimer = 0.0;
        int fpsFrames = 0;
        long totalFrames = 0;

        // A smoke run shows the menu screens in its first half and plays in the second.
        long smokeStartFrame = config.smokeFrames() / 2;

        while (!window.shouldClose()) {
            double now = GLFW.glfwGetTime();
            // Clamping at 0.25 s caps a catch-up at 15 steps of 1/60 s. Time past that is dropped,
            // not simulated.
            double frameTime = Math.min(now - last, MAX_FRAME);
            last = now;
            accumulator += frameTime;

            // Input is reset and events polled, then the network is drained, so both are current
            // before anything below reads them.
            input.beginFrame();
            window.pollEvents();
            pumpNetwork();

            boolean playing = state == State.PLAYING;
            if (state == State.MENU) {
                readMenuInput();
                Menu.Result result = menu.update(menuIn, settings, hasPlayed);
                // Changes are applied at once and written to the file only when the menu asks.
                if (menu.consumeDirty()) applySettings();
                if (menu.consumeSave()) saveSettings();
                switch (result) {
                    case PLAY -> startPlaying();
                    case JOIN -> beginJoin(config.solo());
                    case LEAVE -> disconnect(null);
                    case QUIT -> window.requestClose();
                    default -> { }
                }
            } else if (chat.isOpen()) {
                readChatInput();
                player.look(input.mouseDx(), input.mouseDy()); // look is never taken away
                playing = false;
            } else if (input.wasPressed(GLFW.GLFW_KEY_ESCAPE)) {
                openMenu();
                playing = false;
            } else {
                if (input.wasBindingPressed(settings.binding(Settings.Action.VIEW))) thirdPerson = !thirdPerson;
                if (input.wasBindingPressed(settings.binding(Settings.Action.PUNCH))) punchTapped = true;
                if (input.wasBindingPressed(settings.binding(Settings.Action.CHAT))) chat.open();

                readHotbarInput();
                player.look(input.mouseDx(), input.mouseDy());
                // Taps are OR-ed in and cleared only by step(). A press on a frame that runs no
                // step, because the accumulator is still below STEP, waits for the next frame.
                // When one frame runs several steps, only the first step sees the tap.
                dropTapped |= input.wasBindingPressed(settings.binding(Settings.Action.DROP));
            }
            // Only while playing: the menu, the chat and the Escape frame all leave the roster
            // down.
            rosterHeld = playing && (smokeRoster || input.isBindingDown(settings.binding(Settings.Action.ROSTER)));

            if (connected()) {
                // Fixed steps catch the simulation up to real time.
                while (accumulator >= STEP) {
                    // Steps still run while the chat or the pause menu is up, with playing false.
                    // Inputs keep going out with fresh seqs, just with nothing held.
                    step((float) STEP, playing);
                    accumulator -= STEP;
                }
                // remotes and remoteFigures are index-aligned. PLAYER+ appends to both and PLAYER-
                // removes the same index from both, so figure i always poses remote i.
                for (int i = 0; i < remotes.size(); i++) {
                    RemotePlayer r = remotes.get(i);
                    r.update(now, (float) frameTime);
                    remoteFigures.get(i).update(r, (float) frameTime, r.punch());
                }
                pingTimer += frameTime;
                if (pingTimer >= PING_INTERVAL) {
                    pingTimer = 0;
                    client.sendPing(System.currentTimeMillis());
                }
                hotbar.update((float) frameTime);
                chat.update((float) frameTime);
                roster.advance((float) frameTime);
                character.update(player, (float) frameTime, puncher.phase());
                fist.update(player, (float) frameTime);
                placeCamera();
            } else {
                // Reset so that a join does not begin with a backlog of menu time to simulate.
                accumulator = 0; // no world to catch up to
                orbitCamera(now);
                world.day().advance((float) frameTime);
            }

            render(now);
            totalFrames++;

            // Example with 600 smoke frames: the start is 300. Shots come at 75, 150, 225 and 300,
            // and the join begins at 300. A jump follows at 328 and chat at 340 and 370. The pause
            // menu opens at 390, its shot is at 400, and the last shot is at 600.
            boolean smoke = config.smokeFrames() > 0;
            boolean lastSmokeFrame = smoke && totalFrames >= config.smokeFrames();
            boolean smokeMenuShot = smoke && totalFrames == smokeStartFrame;
            boolean smokeNameShot = smoke && totalFrames == smokeStartFrame / 4;
            boolean smokeSettingsShot = smoke && totalFrames == smokeStartFrame / 2;
            boolean smokeKeysShot = smoke && totalFrames == smokeStartFrame * 3 / 4;
            boolean smokePauseShot = smoke && connected() && totalFrames == smokeStartFrame + 100;

            // The smoke run jumps once after joining.
            if (smoke && totalFrames == smokeStartFrame + 28) jumpQueued = true;
            // ...and types and sends one chat line.
            if (smoke && connected() && totalFrames == smokeStartFrame + 40) {
                chat.open();
                chat.type("hello from the smoke run");
            } else if (smoke && connected() && totalFrames == smokeStartFrame + 70) {
                String text = chat.submit();
                if (text != null) client.sendChat(text);
            }
            long toEnd = config.smokeFrames() - totalFrames;
            // On a long run the three swings come earlier.
            long lead = config.smokeFrames() - smokeStartFrame > 280 ? 170 : 0;
            // With 600 frames, 300 remain after the start, which is more than 280. So lead is 170,
            // and the swings land at toEnd 265, 230 and 195, which are frames 335, 370 and 405.
            if (smoke && totalFrames > smokeStartFrame
                && (toEnd == 95 + lead || toEnd == 60 + lead || toEnd == 25 + lead)) {
                punchTapped = true;
            }
            // The last frame goes to the shot file if one was given; the other
            // smoke frames go to the screenshots folder.
            if (lastSmokeFrame && config.shotFile() != null) {
                saveScreenshot(Path.of(config.shotFile()));
            } else if (lastSmokeFrame || smokeMenuShot || smokeNameShot || smokeSettingsShot
                || smokeKeysShot || smokePauseShot) {
                saveScreenshot(null);
            }
            window.swapBuffers();
            // Measured from the frame start, so the cap covers the frame's work, not only the
            // wait.
            limitFrameRate(now);

            fpsFrames++;
            fpsTimer += frameTime;
            if (fpsTimer >= 0.5) {
                // Example: 31 frames over 0.516 s shows 60.
                fps = (int) Math.round(fpsFrames / fpsTimer);
                window.setTitle(Version.TITLE + "  |  " + fps + " fps");
                fpsFrames = 0;
                fpsTimer = 0;
            }

            // Open the pause menu for a while, photograph it, then play on.
            if (smoke && connected() && totalFrames == smokeStartFrame + 90) {
                openMenu();
            } else if (smokePauseShot) {
                startPlaying();
            }

            // Hold the roster up for the last frames, so the final shot shows it.
            if (smoke && connected() && toEnd <= 12) {
                // rosterHeld picks this up the next time it is computed, on the following frame.
                smokeRoster = true;
            }

            // Screens switch after this frame's shot, so each shot shows the screen the previous
            // checkpoint opened. The name shot therefore shows the main menu.
            if (smokeNameShot) {
                menu.open(Menu.Screen.NAME);
            } else if (smokeSettingsShot) {
                menu.open(Menu.Screen.SETTINGS);
            } else if (smokeKeysShot) {
                menu.open(Menu.Screen.KEYS);
            } else if (smokeMenuShot) {
                menu.open(Menu.Screen.MAIN);
                // The join begins at the main-menu shot. Play starts once WELCOME arrives.
                beginJoin(config.solo());
                inventory.select(1);
            }

            if (lastSmokeFrame) {
                Log.info("smoke test: rendered " + totalFrames + " frames, "
                    + arena.triangleCount() + " static triangles, "
                    + fragments.count() + " fragments alive, "
                    + world.loot().count() + " items on the ground, "
                    + inventory.count(Item.BLOCK) + " blocks picked up, "
                    + remotes.size() + " other players, ping " + pingMillis + " ms, audio "
                    + (audio.enabled() ? "on" : "off"));
                window.requestClose();
            }
        }
    }

    private void render(double now) {
        DayCycle day = world.day();
        List<Prop> props = world.props();
        renderer.setLight(day.lightX, day.lightY, day.lightZ);

        // Shadow pass: render scene depth from the sun's point of view
        renderer.beginShadowPass();
        // The shadow pass draws the same geometry as the main pass: arena, props, fragments, loot
        // and every figure.
        renderer.drawShadow(arena.mesh(), identity);
        drawProps(props, true);
        character.drawShadow(renderer);
        for (int i = 0; i < remoteFigures.size(); i++) remoteFigures.get(i).drawShadow(renderer);
        renderer.endShadowPass();

        // Main pass
        renderer.beginFrame(camera, window.width(), window.height(), day);
        // Sky: drawn first at the far plane, so everything else draws over it.
        skyModel.translation(camera.x, camera.y, camera.z);
        // The sky model follows the camera each frame, so the sky never comes closer as the camera
        // moves.
        renderer.drawSky(sky, skyModel);
        renderer.draw(clouds, Clouds.model(now, cloudModel));
        renderer.draw(arena.mesh(), identity);
        drawProps(props, false);
        // Other players, as interpolated from the server's updates.
        for (int i = 0; i < remoteFigures.size(); i++) remoteFigures.get(i).draw(renderer);
        // First person draws the fist; third person shows the character.
        // Before play there is nobody to swing, and no world behind it either.
        if (thirdPerson || !connected()) character.draw(renderer);
        else if (state == State.PLAYING) fist.draw(renderer, camera, puncher.phase());
        renderer.drawWater(arena.water(), identity);

        renderer.beginHud();
        hud.begin(window.aspect());
        if (state == State.MENU) {
            menu.draw(hud, settings, now, hasPlayed);
            hud.end(renderer);
        } else {
            Screens.playing(hud, fps, player.x(), player.z(), player.yaw(), thirdPerson,
                day.hour(), day.day, KeyNames.name(settings.binding(Settings.Action.VIEW)));
            drawOnlineStatus();
            if (rosterHeld) roster.draw(hud, myId);
            else drawNameTags();
            chat.draw(hud, now, KeyNames.name(settings.binding(Settings.Action.CHAT)));

            hotbar.draw(hud, inventory, KeyNames.name(settings.binding(Settings.Action.DROP)));
            // Backdrop, then the 3D icons, then the text layer, so the icons sit between the
            // panels and the labels.
            hud.drawBackdrop(renderer);
            // Item icons in the hotbar, drawn with the loot meshes.
            hotbar.drawIcons(renderer, hud.width(), inventory, lootMeshes);
            hud.drawContent(renderer);
        }
        renderer.endHud();
    }

    /** Player count and ping in the top right corner, with the roster key under them. */
    private void drawOnlineStatus() {
        float top = 683f;
        hudText.setLength(0);
        // The + 1 counts ourselves.
        hudText.append(remotes.size() + 1).append(" ONLINE");
        if (pingMillis >= 0) hudText.append("  ").append(pingMillis).append(" MS");
        hud.textRight(hudText, hud.width() - 16f, top - 46f, 2f, 0.7f, 0.7f, 0.75f);
        hudText.setLength(0);
        hudText.append(KeyNames.name(settings.binding(Settings.Action.ROSTER))).append("  WHO IS ONLINE");
        hud.textRight(hudText, hud.width() - 16f, top - 69f, 2f, 0.55f, 0.55f, 0.6f);
    }

    /** Project each other player's name tag above its head onto the HUD. */
    private void drawNameTags() {
        // Nothing to draw: there are no other players, and our own tag shows only in third person.
        if (remotes.isEmpty() && !thirdPerson) return;
        Mat4.mul(camera.projection(window.aspect()), camera.view(), viewProjection);
        for (int i = 0; i < remotes.size(); i++) {
            RemotePlayer r = remotes.get(i);
            drawNameTag(r.name, r.x(), r.renderY() + 2.1f, r.z());
        }
        // Your own name shows only in third person.
        if (thirdPerson) {
            drawNameTag(myName, player.x(), player.renderY() + player.bob() + 2.1f, player.z());
        }
    }

    private void drawNameTag(String name, float x, float y, float z) {
        // Skip names behind the camera or clearly outside the view.
        viewProjection.transformPoint(x, y, z, projected);
        float w = projected[3];
        // w is the clip-space depth. At or below 0.1 the point is behind or nearly at the camera,
        // and dividing by it would flip or blow up the position.
        if (w <= 0.1f) return;
        float nx = projected[0] / w;
        float ny = projected[1] / w;
        // The 0.1 margin past the edges keeps a tag whose centre has just left the view.
        if (nx < -1.1f || nx > 1.1f || ny < -1.1f || ny > 1.1f) return;
        // Text size shrinks with distance and is held between 1.5 and 3: w 10 gives 3, w 20 gives
        // 2, w 40 gives 1.5.
        float px = Math.max(1.5f, Math.min(3f, 40f / w));
        // Normalised -1..1 maps to HUD units: x across hud.width(), y across the fixed 720-unit
        // height.
        hud.textCentered(name, (nx * 0.5f + 0.5f) * hud.width(), (ny * 0.5f + 0.5f) * Hud.HEIGHT,
            px, 0.95f, 0.95f, 0.9f);
    }

    /** The keyboard while the chat is open. */
    private void readChatInput() {
        chat.type(input.typed());
        if (input.wasPressed(GLFW.GLFW_KEY_BACKSPACE)) chat.backspace();
        if (input.wasPressed(GLFW.GLFW_KEY_ESCAPE)) {
            chat.close();
        } else if (input.wasPressed(GLFW.GLFW_KEY_ENTER) || input.wasPressed(GLFW.GLFW_KEY_KP_ENTER)) {
            String text = chat.submit();
            if (text != null) client.sendChat(text);
        }
    }

    /** Gather the frame's menu input; the menu never touches GLFW. */
    private void readMenuInput() {
        menuIn.clear();
        // While the name is being typed, WASD is text and not a cursor.
        boolean letters = !menu.typing();
        menuIn.up = input.wasPressed(GLFW.GLFW_KEY_UP) || letters && input.wasPressed(GLFW.GLFW_KEY_W);
        menuIn.down = input.wasPressed(GLFW.GLFW_KEY_DOWN) || letters && input.wasPressed(GLFW.GLFW_KEY_S);
        menuIn.left = input.wasPressed(GLFW.GLFW_KEY_LEFT) || letters && input.wasPressed(GLFW.GLFW_KEY_A);
        menuIn.right = input.wasPressed(GLFW.GLFW_KEY_RIGHT) || letters && input.wasPressed(GLFW.GLFW_KEY_D);
        menuIn.accept = input.wasPressed(GLFW.GLFW_KEY_ENTER) || input.wasPressed(GLFW.GLFW_KEY_KP_ENTER);
        menuIn.back = input.wasPressed(GLFW.GLFW_KEY_ESCAPE);
        menuIn.click = input.wasMousePressed(GLFW.GLFW_MOUSE_BUTTON_LEFT);
        menuIn.pressedKey = input.lastKeyPressed();
        menuIn.pressedMouse = input.lastMousePressed();
        menuIn.cursorMoved = input.mouseDx() != 0 || input.mouseDy() != 0;
        menuIn.hudWidth = hud.width();
        // Cursor position mapped from screen pixels into HUD units; the y flip
        // is here and nowhere else — GLFW counts from the top.
        int sw = Math.max(1, window.screenWidth());
        int sh = Math.max(1, window.screenHeight());
        // Example: a 1920x1080 window with the cursor at (960, 270) gives x at half of hud.width()
        // and y = 0.75 * 720 = 540.
        menuIn.cursorX = input.cursorX() / sw * hud.width();
        menuIn.cursorY = (1f - input.cursorY() / sh) * Hud.HEIGHT;
    }

    private void readHotbarInput() {
        // Number keys pick slots; the wheel scrolls through them.
        for (int i = 0; i < inventory.slots(); i++) {
            if (input.wasPressed(GLFW.GLFW_KEY_1 + i)) inventory.select(i);
        }
        float scroll = input.scroll();
        // Wheel up (positive) moves to the previous slot, wheel down to the next.
        if (scroll != 0f) inventory.scroll(scroll > 0 ? -1 : 1);
    }

    /** Sleep off whatever is left of the frame budget when a frame cap is set. */
    private void limitFrameRate(double frameStart) {
        int cap = settings.frameCap();
        // A cap of 0 or below means no limiter. Exactly 0 also turns vsync on in applySettings.
        if (cap <= 0) return;
        double end = frameStart + 1.0 / cap;
        while (true) { // checked, not assumed: it spins out anything sleep short-changes
            double remaining = end - GLFW.glfwGetTime();
            if (remaining <= 0) return;
            // Sleeps 1 ms at a time while more than 2 ms remain, then spins, since a sleep can
            // overshoot. A cap of 144 gives a budget of about 6.94 ms from frame start.
            if (remaining > 0.002) {
                try { Thread.sleep(1); } catch (InterruptedException ignored) {
                    // The interrupt flag is restored and the frame ends early rather than
                    // swallowing it.
                    Thread.currentThread().interrupt();
                    return;
                }
            } else {
                Thread.onSpinWait();
            }
        }
    }

    /**
     * Sample one input frame, send it, record it for replay, and apply it
     * locally; handle() reconciles against the server's reply.
     */
    private void step(float dt, boolean playing) {
        controls.clear();
        if (playing) {
            if (input.isBindingDown(settings.binding(Settings.Action.FORWARD))) controls.moveZ++;
            if (input.isBindingDown(settings.binding(Settings.Action.BACK))) controls.moveZ--;
            if (input.isBindingDown(settings.binding(Settings.Action.RIGHT))) controls.moveX++;
            if (input.isBindingDown(settings.binding(Settings.Action.LEFT))) controls.moveX--;
            controls.sprint = input.isBindingDown(settings.binding(Settings.Action.SPRINT));
            controls.jump = input.isBindingDown(settings.binding(Settings.Action.JUMP)) || jumpQueued;
            controls.punchHeld = input.isBindingDown(settings.binding(Settings.Action.PUNCH));
            controls.punchTap = punchTapped;
            boolean dropHeld = input.isBindingDown(settings.binding(Settings.Action.DROP));
            controls.drops = dropRepeat.update(dt, dropHeld || dropTapped);
        } else {
            // Outside play nothing is held or walked, and nothing is dropped.
            dropRepeat.update(dt, false);
        }
        // Cleared on every step, played or not, so a tap or a queued jump is used at most once.
        jumpQueued = false;
        punchTapped = false;
        dropTapped = false;
        controls.slot = inventory.selectedIndex();
        controls.yawQ = Controls.quantise(player.yaw());
        controls.pitchQ = Controls.quantise(player.pitch());
        // The first input after WELCOME carries seq 1, since WELCOME resets inputSeq to 0.
        controls.seq = ++inputSeq;

        // The input is sent and recorded before it is applied locally. The history is what
        // reconciliation replays.
        client.sendInput(controls);
        history.push(controls);

        // The sound follows the local count, which INV lines keep in step with the server. No drop
        // happens here.
        if (controls.drops > 0 && inventory.count(inventory.selected()) > 0) audio.drop();
        player.update(dt, controls, audio);
        if (controls.punchTap) puncher.press();
        // Only the swing is played here; damage comes from the server.
        puncher.update(dt, controls.punchHeld, player, null, null, null);
        // The local collector never collects, so pickups reach the inventory only through PICK and
        // INV lines.
        world.step(dt, collectors);
    }

    private void drawProps(List<Prop> props, boolean shadow) {
        for (int i = 0; i < props.size(); i++) {
            Prop p = props.get(i);
            if (p.destroyed()) continue;
            // propModel is overwritten by each model call and drawn before the next one, so one
            // matrix serves every prop, fragment and piece of loot.
            if (shadow) renderer.drawShadow(p.mesh(), p.model(propModel));
            else renderer.draw(p.mesh(), p.model(propModel));
        }
        for (int i = 0; i < fragments.count(); i++) {
            Mesh mesh = fragments.source(i).mesh();
            if (shadow) renderer.drawShadow(mesh, fragments.model(i, propModel, scratch));
            else renderer.draw(mesh, fragments.model(i, propModel, scratch));
        }
        Loot loot = world.loot();
        for (int i = 0; i < loot.count(); i++) {
            Mesh mesh = lootMeshes[loot.item(i).ordinal()];
            if (shadow) renderer.drawShadow(mesh, loot.model(i, propModel, scratch));
            else renderer.draw(mesh, loot.model(i, propModel, scratch));
        }
    }

    private void placeCamera() {
        if (thirdPerson) player.applyThirdPerson(camera);
        else player.applyTo(camera);
    }

    /** Menu turntable: circle the arena, looking at its centre. */
    private void orbitCamera(double time) {
        double a = time * 0.12;
        float px = (float) (Math.sin(a) * 34.0);
        float py = 9f;
        float pz = (float) (Math.cos(a) * 34.0);
        float dx = 0f - px;
        float dy = 2.5f - py;
        float dz = -3f - pz;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        float yaw = (float) Math.atan2(dx, -dz);
        float pitch = (float) Math.asin(dy / len);
        camera.set(px, py, pz, yaw, pitch);
    }

    private void startPlaying() {
        state = State.PLAYING;
        window.captureCursor(true);
        input.resetMouse();
    }

    private void openMenu() {
        state = State.MENU;
        menu.open(Menu.Screen.MAIN);
        window.captureCursor(false);
        input.resetMouse();
    }

    // ---- the connection ----------------------------------------------------

    private boolean connected() {
        // During the handshake the client exists but myId is still -1. Until WELCOME, the loop
        // keeps the menu turntable and runs no steps.
        return client != null && myId >= 0;
    }

    /**
     * Join the configured server. Solo starts a server inside this process and
     * connects to it over loopback, so the client only ever speaks the wire protocol.
     */
    private void beginJoin(boolean solo) {
        String name = Wire.cleanName(menu.name());
        // A rejected name starts nothing and saves nothing.
        if (name == null) {
            menu.setStatus("TYPE A NAME FIRST", true, false);
            return;
        }
        // The cleaned name is saved before connecting, so it is kept even if the join fails.
        settings.setPlayerName(name);
        saveSettings();
        myName = name;

        String host = config.serverHost();
        int port = config.serverPort();
        if (solo) {
            try {
                // Port 0 leaves the choice to the operating system. The real port is read back
                // after start().
                embedded = new GameServer(0, null, config.startHour());
                embedded.setSpawn(config.spawnX(), config.spawnZ(),
                    (float) Math.toRadians(config.spawnYawDegrees()));
                if (config.smokeFrames() > 0) {
                    // The smoke run starts with a few items in the server's copy of the inventory.
                    embedded.seedInventory(name, Item.GRASS, 2);
                    embedded.seedInventory(name, Item.WOOD, 5);
                    embedded.seedInventory(name, Item.ROCK, 1);
                }
                embedded.start();
            } catch (IOException e) {
                Log.warn("could not start the offline server: " + e);
                menu.setStatus("COULD NOT START OFFLINE PLAY", true, false);
                embedded = null;
                return;
            }
            // Solo always connects over loopback, whatever serverHost says.
            host = "127.0.0.1";
            port = embedded.port();
        }
        client = new Client(host, port, name);
        menu.setStatus(solo ? "STARTING..." : "CONNECTING TO " + host.toUpperCase() + "...", false, true);
        pingTimer = 0;
        Log.info("joining " + host + ":" + port + " as " + name);
    }

    private void pumpNetwork() {
        if (client == null) return;
        String line;
        while ((line = client.poll()) != null) {
            handle(line);
            if (client == null) return; // a KICK closed it from inside
        }
        Client.State s = client.state();
        // Checked only after the queue is drained, so the last lines before a close are still
        // applied.
        if (s == Client.State.FAILED || s == Client.State.CLOSED) {
            disconnect(client.error());
        }
    }

    private void disconnect(String why) {
        // Read before myId is reset below. It decides whether a failed join returns to the name
        // screen.
        boolean wasInWorld = myId >= 0;
        Log.info(why == null ? "left the world" : "disconnected: " + why);
        if (client != null) {
            client.close();
            client = null;
        }
        if (embedded != null) {
            embedded.stop();
            embedded = null;
        }
        myId = -1;
        hasPlayed = false;
        history.clear();
        for (Character c : remoteFigures) c.dispose();
        remoteFigures.clear();
        remotes.clear();
        // Back to only the local player, matching the emptied remotes.
        collectors.clear();
        collectors.add(localCollector);
        pingMillis = -1;
        chat.close();
        roster.clear();
        rosterHeld = false;
        openMenu();
        if (why == null) {
            menu.setStatus("", false, false);
        } else {
            if (!wasInWorld) menu.openName(); // a join that never got in goes back to the name
            menu.setStatus(why.toUpperCase(), true, false);
        }
    }

    /**
     * Apply one message from the server. Everything here is presentation plus
     * the reconciliation step; the simulation lives on the other end of the socket.
     */
    private void handle(String line) {
        // One Tokens instance is reused for every line. A line with an unknown tag falls through
        // every branch and is ignored.
        Wire.Tokens t = tokens.reset(line);
        if (!t.next()) return;
        if (t.is("P")) {
            handlePlayerState(t);
        } else if (t.is("C")) {
            int i = t.nextInt();
            world.placeCrate(i, t.nextFloat(), t.nextFloat(), t.nextFloat(), t.nextFloat());
        } else if (t.is("S")) {
            // The first number is not used here.
            t.nextInt();
            world.day().setHour(t.nextFloat());
            pendingAck = t.nextInt(); // the next state for ourselves replays from here
        } else if (t.is("LOOT+")) {
            int id = t.nextInt();
            int kind = t.nextInt();
            // Kinds outside the item table are skipped. The rest of that line is left unread, and
            // the next line resets the tokens.
            if (kind >= 0 && kind < ITEMS.length) {
                world.loot().place(id, ITEMS[kind], t.nextFloat(), t.nextFloat(),
                    t.nextFloat(), t.nextFloat(), t.nextFloat(), t.nextFloat(), t.nextFloat());
            }
        } else if (t.is("LOOT-")) {  // LOOT- <id>
            world.loot().removeId(t.nextInt());
        } else if (t.is("INV")) {      // INV: one count per item kind
            // Counts are read in Item ordinal order, one per kind.
            for (Item item : ITEMS) inventory.set(item, t.nextInt());
        } else if (t.is("PICK")) {     // PICK <item> <count>
            int kind = t.nextInt();
            int n = t.nextInt();
            // Unknown kinds and empty counts are ignored.
            if (kind >= 0 && kind < ITEMS.length && n > 0) {
                hotbar.picked(ITEMS[kind], n);
                audio.pickup();
            }
        } else if (t.is("HIT")) {
            Prop p = world.prop(t.nextInt());
            if (p != null) {
                p.rattle();
                if (near(p.x(), p.z())) audio.hit();
            }
        } else if (t.is("DESTROY")) {
            Prop p = world.prop(t.nextInt());
            if (p != null && !p.destroyed()) {
                world.destroyQuietly(p);
                if (near(p.x(), p.z())) audio.crack();
            }
        } else if (t.is("SWING")) {
            audio.swing();
        } else if (t.is("PROP")) { // PROP <i> <damage> <destroyed>
            int i = t.nextInt();
            float damage = t.nextFloat();
            boolean destroyed = t.nextBool();
            world.restoreProp(i, damage, destroyed);
        } else if (t.is("PLAYER+")) {  // PLAYER+ <id> <name>
            int id = t.nextInt();
            String name = t.nextString();
            // Our own id and ids already listed are ignored, so a repeated PLAYER+ adds no second
            // figure.
            if (id != myId && findRemote(id) < 0) {
                RemotePlayer r = new RemotePlayer(id, name);
                remotes.add(r);
                remoteFigures.add(new Character());
                // Other players join the collectors too, so world.step sees them as well as us.
                collectors.add(r);
                // Players already there before WELCOME are not announced.
                if (myId >= 0) chat.note(name + " JOINED");
                Log.info(name + " is here (" + (remotes.size() + 1) + " online)");
            }
        } else if (t.is("PLAYER-")) {  // PLAYER- <id>
            int k = findRemote(t.nextInt());
            if (k >= 0) {
                chat.note(remotes.get(k).name + " LEFT");
                Log.info(remotes.get(k).name + " left");
                collectors.remove(remotes.get(k));
                remotes.remove(k);
                remoteFigures.remove(k).dispose();
            }
        } else if (t.is("CHAT")) { // CHAT <id> <name> <rest of the line>
            int who = t.nextInt();
            String name = t.nextString();
            chat.say(name, t.rest(), who == myId);
        } else if (t.is("WELCOME")) {  // WELCOME <yourId>
            myId = t.nextInt();
            hasPlayed = true;
            history.clear();
            inputSeq = 0;
            menu.setStatus("", false, false);
            startPlaying();
            chat.note("WELCOME, " + myName + ". " + KeyNames.name(settings.binding(Settings.Action.CHAT)) + " OPENS THE CHAT");
            Log.info("joined as player " + myId);
        } else if (t.is("PONG")) {     // our own PING handed back
            long sent = parseLong(t.nextString());
            // parseLong gives 0 for anything unparsable, and 0 is skipped. The max keeps a clock
            // step backwards from showing a negative ping. For example, sent at 1000 and back at
            // 1045 gives 45 ms.
            if (sent > 0) pingMillis = (int) Math.max(0, System.currentTimeMillis() - sent);
        } else if (t.is("PING")) {     // the server's ping; hand its time back
            long sent = parseLong(t.nextString());
            // The server's timestamp is echoed unchanged.
            if (sent > 0) client.sendPong(sent);
        } else if (t.is("ROSTER")) {
            roster.update(t);
        } else if (t.is("KICK")) {
            // disconnect nulls client, which pumpNetwork checks before reading the next line.
            disconnect(t.rest());
        }
    }

    /** One P line for one player; ours is reconciled, the others are interpolated. */
    private void handlePlayerState(Wire.Tokens t) {
        int id = t.nextInt();
        float x = t.nextFloat();
        float y = t.nextFloat();
        float z = t.nextFloat();
        // Angles travel as integers scaled by 10000: 15708 arrives as 1.5708 rad.
        float yaw = t.nextInt() / Controls.QUANTUM;
        float pitch = t.nextInt() / Controls.QUANTUM;
        float vx = t.nextFloat();
        float vy = t.nextFloat();
        float vz = t.nextFloat();
        boolean ground = t.nextBool();
        float walk = t.nextFloat();
        float punch = t.nextFloat();

        // Which inputs count as unseen is decided by pendingAck, taken from the latest S line. The
        // replay runs each of them at the fixed STEP, the same dt that step() applied them with.
        if (id == myId) {
            // Keep where we are actually looking; the server knows only a
            // quantised copy of it and must not fight the mouse over that.
            float lookYaw = player.yaw();
            float lookPitch = player.pitch();
            player.setMotion(x, y, z, vx, vy, vz, ground);
            // Replay the inputs the server had not seen yet.
            player.setReplaying(true);
            history.replayAfter(pendingAck, player, (float) STEP);
            player.setReplaying(false);
            // The look is set back only after the replay, so whatever look the replayed inputs
            // apply is undone.
            player.setLook(lookYaw, lookPitch);
        } else {
            int k = findRemote(id);
            if (k >= 0) {
                remotes.get(k).push(GLFW.glfwGetTime(), x, y, z, yaw, pitch, vy, ground, walk, punch);
            }
        }
    }

    /**
     * Returns 0 for text that is not a number; callers treat 0 as absent.
     */
    private static long parseLong(String s) {
        try { return Long.parseLong(s); } catch (NumberFormatException e) { return 0; }
    }

    private int findRemote(int id) {
        for (int i = 0; i < remotes.size(); i++) {
            if (remotes.get(i).id == id) return i;
        }
        return -1;
    }

    private boolean near(float x, float z) {
        // Horizontal distance only, strictly under 30 m. dx 18 and dz 24 give 900, which is not
        // under 900, so that hit is silent.
        float dx = x - player.x();
        float dz = z - player.z();
        return dx * dx + dz * dz < HEARING_RANGE * HEARING_RANGE;
    }

    /** Save a screenshot to the given file, or to the screenshots folder when it is null. */
    private void saveScreenshot(Path exactFile) {
        try {
            Path file = exactFile != null
                ? Screenshot.saveTo(window.width(), window.height(), exactFile)
                : Screenshot.save(window.width(), window.height(),
                    Log.dataDir().resolve("screenshots"));
            Log.info("screenshot saved to " + file);
        } catch (IOException e) {
            Log.warn("screenshot failed: " + e);
        }
    }

    private void dispose() {
        if (client != null) client.close();
        if (embedded != null) embedded.stop();
        if (audio != null) audio.dispose();
        if (hud != null) hud.dispose();
        if (fist != null) fist.dispose();
        for (Mesh mesh : lootMeshes) if (mesh != null) mesh.dispose();
        for (Character c : remoteFigures) c.dispose();
        if (character != null) character.dispose();
        if (clouds != null) clouds.dispose();
        if (sky != null) sky.dispose();
        if (arena != null) arena.dispose();
        if (renderer != null) renderer.dispose();
        // The window goes last, after everything drawn with it.
        if (window != null) window.dispose();
    }
}
