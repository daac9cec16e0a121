/**
 * Checks a server for a newer game database and downloads it. initOnlineDb decides from
 * application properties whether the feature is on and loads the stored database. update is then
 * called each frame and runs a state machine: state 6 asks the server for the current database
 * name and version, and state 7 downloads it and loads it into MainCanvas.database. States 10 and
 * 11 show an error or a message, and drawProgress paints the progress box these steps share.
 */
public final class OnlineDbScreen extends MainCanvas {
    /**
     * True only when all three properties are present and the flag trims to "1".
     */
    public static boolean online = false;
    private static int[] inputFields;
    private static AppLoader loader;
    /**
     * setState resets subState to 0, so each state begins at its first step.
     */
    private static int state;
    private static int subState;
    private static int frameCounter;
    /**
     * Set to remoteVersion once a download finishes; state 6 compares against it.
     */
    public static int currentVersion;
    /**
     * Parsed from the text after the last underscore in the server's name, so "DB_15" gives 15.
     */
    private static int remoteVersion;

    static {
        inputFields = new int[]{0, 1, 2};
        frameCounter = 0;
        currentVersion = 0;
        remoteVersion = 0;
    }

    public static void initOnlineDb() {
        String generalDownloadable = GloftRF10.instance.getAppProperty("RF-HAS-DOWNLOADABLE-DB");
        String downloadUrl = GloftRF10.instance.getAppProperty("XPlayDWURL");
        String userKey = GloftRF10.instance.getAppProperty("GGI");
        // All three properties must be present or the feature stays off.
        if (generalDownloadable == null || userKey == null || downloadUrl == null) {
            online = false;

        } else {
            if (generalDownloadable.trim().equals("1")) {
                online = true;
                // Any flag value other than "1" leaves online unchanged.
                inputFields[0] = -1;
            }
            if (online) {
                loader = new AppLoader(GloftRF10.instance);
                // At startup the database is loaded with version -2 and the current
                // MainCanvas.database.
                MainCanvas.database = MainCanvas.loadDatabase(false, MainCanvas.database, "RF10DB", -2);
                System.out.println("Online: Load Online DB");
            }
        }
    }

    public static void update() {
        int status;
        frameCounter++;
        // States 0-5, 8 and 9 do nothing here.
        switch (state) {
            case 0:
                return;

            case 1:
                return;

            case 2:
                return;

            case 3:
                return;

            case 4:
                return;

            case 5:
                return;

            case 8:
                return;

            case 9:
                return;

            case 10:
                MainCanvas.showError();
                return;

            case 11:
                drawProgress(MainCanvas.messageText, false, false);
                // After the message is drawn, the screen switches through MainCanvas.nextState 6
                // and changeState.
                MainCanvas.nextState = 6;
                MainCanvas.changeState();
                break;

            // Checks the server for a newer database version
            case 6:
                switch (subState) {
                    case 0:
                        // Sends once, then moves on so the request is not repeated every frame.
                        loader.sendRequest("RF2010_DB_K800_600K_RU");
                        subState = 1;
                        MainCanvas.onStateChanged();
                        break;

                    case 1:
                        drawProgress(MainCanvas.texts[896], true, true);
                        loader.process();
                        // Status -1 keeps polling; 0 is success, 31 shows message 897, and any
                        // other value is an error.
                        if ((status = loader.getStatus()) != -1) {
                            if (status == 0) {
                                loader.reset();
                                subState = 2;
                                MainCanvas.onStateChanged();
                                try {
                                    String name = loader.getName();
                                    // Without an underscore start is 0 and the whole name is
                                    // parsed; a non-numeric suffix throws and shows message 902.
                                    int start = name.lastIndexOf('_') + 1;
                                    remoteVersion = Integer.parseInt(name.substring(start));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    MainCanvas.messageText = MainCanvas.texts[902];
                                    setState(11);
                                }
                            } else if (status == 31) {
                                loader.reset();
                                MainCanvas.messageText = MainCanvas.texts[897];
                                setState(11);
                            } else {
                                loader.reset();
                                MainCanvas.errorText = MainCanvas.texts[898];
                                setState(10);
                            }
                        }
                        // The cancel check runs after the status check, so a press in the same
                        // frame overrides the state just set.
                        if (MainCanvas.isKeyPressed(4096)) {
                            loader.cancel();
                            MainCanvas.messageText = MainCanvas.texts[895];
                            setState(11);
                        }
                        break;

                    case 2:
                        // Any positive version that differs from the current one starts a
                        // download; currentVersion starts at 0, so the first positive reply always
                        // does.
                        if (remoteVersion > 0 && remoteVersion != currentVersion) {
                            drawProgress(MainCanvas.texts[962], false, true);

                            setState(7);
                        } else {
                            subState = 3;
                            MainCanvas.onStateChanged();
                        }
                        break;

                    case 3:
                        MainCanvas.messageText = MainCanvas.texts[899];
                        setState(11);
                        break;
                }
                break;

            // Downloads and stores the newer database
            case 7:
                switch (subState) {
                    case 0:
                        loader.sendCommand(loader.getName());
                        subState = 1;
                        MainCanvas.onStateChanged();
                        break;

                    case 1:
                        drawProgress(MainCanvas.texts[896], true, true);
                        // Polled every frame until the status leaves -1.
                        loader.decodePayload();
                        if ((status = loader.getStatus()) != -1) {
                            if (status == 0) {
                                // The version is recorded before the payload is loaded in sub-step
                                // 2.
                                currentVersion = remoteVersion;
                                subState = 2;
                                MainCanvas.onStateChanged();
                            } else {
                                loader.reset();
                                MainCanvas.errorText = MainCanvas.texts[898];
                                setState(10);
                            }
                        }
                        if (MainCanvas.isKeyPressed(4096)) {
                            loader.cancel();
                            MainCanvas.messageText = MainCanvas.texts[895];
                            setState(11);
                        }
                        break;

                    case 2:
                        drawProgress(MainCanvas.texts[896], true, true);
                        MainCanvas.database = MainCanvas.loadDatabase(true, loader.getPayload(), "RF10DB", remoteVersion);
                        // Sub-step 4 remains in place, so updateMenu runs on every later frame.
                        subState = 4;
                        MainCanvas.onStateChanged();
                        MainCanvas.selection = -1;
                        break;

                    case 4:
                        MainCanvas.updateMenu();
                        break;
                }
                break;

            default:
                break;
        }

    }

    public static void setState(int newState) {
        state = newState;
        subState = 0;
        // Also notifies MainCanvas.onStateChanged.
        MainCanvas.onStateChanged();
    }

    static void drawProgress(String text, boolean showIcon, boolean softKeyFlag) {
        // Draws only when MainCanvas.repaintNeeded is set; the icon animation advances only when
        // showIcon is true, and softKeyFlag is passed on to drawSoftKeys.
        if (MainCanvas.repaintNeeded) {
            MainCanvas.clearScreen(true, true);
            MainCanvas.graphics.setClip(0, 0, 176, 220);
            MainCanvas.drawOverlay();
            MainCanvas.drawBox(13, 80, 146, 60);
            if (showIcon) {
                MainCanvas.loadingIcon.update();
                MainCanvas.loadingIcon.sprite.paint(MainCanvas.graphics, 81, 120, false, false, MainCanvas.loadingIcon.frame, 0);

            }
            MainCanvas.drawText(text, 88, 90, 8, 2, 4, -1);

            MainCanvas.drawSoftKeys(MainCanvas.texts[901], softKeyFlag, false);
        }
    }
}
