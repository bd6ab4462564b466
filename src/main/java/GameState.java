import java.util.Random;

import javax.microedition.lcdui.Graphics;

// ---------------------------------------------------------------------------
// GameState — page unlock state and dialog player for one chapter
//
// This class has two intertwined responsibilities:
//
//   1. STATE HOLDING — It stores the decoded PackedData pages of the current
//      chapter, a per-page per-section hit matrix (pageHits) and the state of
//      every page (pageStates).
//
//   2. PLAYBACK — It drives the dialog/option loop via update() (called every
//      tick) and paint() (called every frame). The loop switches between:
//        PHASE_TEXT      (0) — typed-out dialog text;
//        PHASE_OPTION    (1) — a timed choice menu;
//        PHASE_PAGE_MENU (2) — the paid retry menu of a special page.
//
// Public surface:
//   loadStage(int)         — loads a chapter's pages and builds the state arrays
//   applyHit(id, score, keepScore) — marks the sections triggered by an id
//   reset(), update(), paint(g), canExit()
//   isActive(), startLevel(group, slot), pickDialog(slot), getScore(), advance()
//   collectOptions(slot), collectFlagged(slot), activeFlags(slot)
//   hasPageOf(tag), activeSlots()
//   getPageTitle / getPageLabel / pagesInGroup / describePage — UI helpers
// ---------------------------------------------------------------------------
final class GameState {

    // Playback mode; selects which paint/update branch runs.
    private static final int PHASE_TEXT      = 0;
    private static final int PHASE_OPTION    = 1;
    private static final int PHASE_PAGE_MENU = 2;

    public static int   currentGroup = 15;
    // Where a map change puts the player, and the mode set by AnimalScene.setMode.
    public static int spawnX, spawnY, spawnDirection;
    public static int state;
    public static boolean[] tileFlags;
    public static int loadCount;

    public static int maxLevel = 0;
    public  static int selectedIndexA = -1;
    public  static int selectedIndexB = -1;
    public  static byte[] scratchBytesA = null;
    public  static byte[] scratchBytesB = null;
    public  static int bonusCount = 0;
    public  static boolean isEnabled = true;

    // Index of the chapter whose pages are loaded.
    public static int chapter = 0;

    // Number of characters of the dialog text shown so far; incremented per
    // frame until equal to the text length.
    private static int charsShown = 0;
    private static boolean textDone = false;  

    // Number of pages in each chapter's FMON bundle; loadStage sizes its
    // arrays from it.
    private static int[] pageCounts = { 15, 18, 15, 11, 13, 14, 11, 14, 13, 12, 11, 16 };

    // Icon frame in sprite sheet 10 shown for each unlocked flag, or -1 for none.
    public static final int[] iconByGroup = { -1, -1, 8, 15, 10, 11, 7, 9, 12, 13 };

    public static Sprite2 musicPlayer = null;
    public static boolean[] readyFlags = null;

    // --- Per-page live state ---
    //
    // pageStates[i]: 1 = locked, 0 = unlocked, 2 = completed, 3 = closed.
    //
    // pageHits[i][s]: true once section s of page i has been triggered.
    //       Length = pages[i].sections.length.
    //
    // pageScores[i]: score gathered by the choices made on page i; decides
    //       which rewards completeGroups hands out.
    //
    // pageKinds[i]: kind of the last choice made on page i; selects the state
    //       rules applied by setGroupStates.
    //
    // groupNames[g]: name of group g, shown when no dialog is available for it.
    private static PackedData[] pages      = null;
    private static boolean[][] pageHits    = null;
    private static int[] pageStates        = null;
    private static int[] pageScores        = null;
    private static int[] pageKinds         = null;
    public static boolean[] groupShown  = new boolean[3]; // Set once a group's completion has been announced.

    /**
     * Indexed by page code, set when a page of that code completes, and shown by startLevel when
     * no dialog plays.
     */
    private static String[] groupNames = new String[3];

    private static int menuIndex = -1;
    private static int subIndex  = -1;
    public  static int currentSlot;
    public static String message = null;

    // Sprite2 group ids looked up by a dialog's target type; index 0 is unused.
    private static int[] menuIds = { -1, 10, 11, 12, 60, 61, 62, 63, 64 };

    // --- Dialog playback state ---
    private static boolean isActive = false;
    private static int phase = 0;
    private static int phaseIndex = 0;
    private static int cursor;
    private static Animation[] dialogs  = null;
    private static Entry[] levels = null;
    private static Animation currentDialog   = null;
    private static Entry currentLevel = null;
    private static int activeIndex;
    public static boolean isBusy;

    // Speaker panels drawn with the dialog text: left = narration panel at
    // x=0, right = character panel at x=240. Created lazily, dropped by
    // resetDialog().
    private static Sprite leftPanel = null;
    private static Sprite rightPanel = null;

    // Sprite bound by a dialog that targets an object; cleared by type 1 targets.
    static Sprite2 overlay;

    // Time spent on the current option screen in ms; at 5000 the highlighted
    // choice is taken.
    private static int elapsed;
    // True while the option timer is paused.
    private static boolean isSkipping = false;

    // ---------------------------------------------------------------------------
    // loadStage — build per-chapter arrays for chapter sequenceIndex
    // ---------------------------------------------------------------------------
    //
    // Reads every page of the FMON bundle into a PackedData, allocates its
    // pageHits row and starts it unlocked when the page is marked compact,
    // otherwise locked.
    public static void loadStage(int sequenceIndex) {
        // pageCounts has 12 entries, so sequenceIndex must be 0 to 11.
        String path = "/FMON" + sequenceIndex + ".png";
        PackedData[] pagesArr = new PackedData[pageCounts[sequenceIndex]];
        pages      = pagesArr;
        pageHits   = new boolean[pagesArr.length][];
        pageStates = new int[pagesArr.length];
        pageScores = new int[pagesArr.length];
        pageKinds  = new int[pagesArr.length];
        // Group announcements are per chapter, so they start over.
        for (int stageIter = 0; stageIter < groupShown.length; ++stageIter) groupShown[stageIter] = false;
        loadCount = 0;
        GameCanvas.openPack(path);
        int stageCount = pagesArr.length;
    
        int pageIter;
        for (pageIter = 0; pageIter < stageCount;++pageIter) {
            // Entries are read by index 0 to count-1 between openPack and closePack.
            byte[] pageTextBytes = GameCanvas.readPackEntry(pageIter);
            pages[pageIter]             = new PackedData();
            pages[pageIter].read(pageTextBytes);
    
            if (pages[pageIter].compact) {
                pageStates[pageIter] = 0;  //unlocked
            } else {
                pageStates[pageIter] = 1;  //locked
            }
    
            // Each hit row is as long as the page's sections. Later code indexes both in step.
            boolean[] pageHitsToAdd = new boolean[pages[pageIter].sections.length];
            pageHits[pageIter]    = pageHitsToAdd;
        }
        GameCanvas.closePack();
    }

    // ----------------------------------------------------------
    // applyHit — mark the section triggered by id `hotspot`
    // ----------------------------------------------------------
    //
    // For every unlocked page, finds the first section whose trigger list
    // contains the id, marks it hit, stores the page score and re-evaluates
    // all pages.
    public static void applyHit(int hotspot, int word, boolean unlocked) {
        int pagesIter;
        for (pagesIter = 0; pagesIter < pages.length;++pagesIter) {
            // Only unlocked pages receive hits. Locked, completed and closed pages ignore the id.
            if (pageStates[pagesIter] != 0)
                continue;
            PackedData page = pages[pagesIter];
            int subblockIndex = -1;
            // The labelled break stops at the first section listing the id, so one id marks at
            // most one section per page. Trigger bytes are widened to int, so ids outside
            // -128..127 never match.
            search:
            for (int sectionIndex = 0; sectionIndex < page.sections.length; sectionIndex++) {
                byte[] pageSids = page.sections[sectionIndex].extras;
                if (pageSids != null) {
                    for (int sidIndex = 0; sidIndex < pageSids.length; sidIndex++)
                        if (pageSids[sidIndex] == hotspot) {subblockIndex = sectionIndex;break search;}
                }
            }

            if (subblockIndex != -1) {
                pageHits[pagesIter][subblockIndex] = true;
                // An unlocked hit always scores at least 1. Example: word 0 stores 1 and word 7
                // stores 7. A locked hit stores 0. Either way the previous score is replaced.
                if (!unlocked)
                    pageScores[pagesIter] = 0;
                else if (word > 0)
                    pageScores[pagesIter] = word;
                else
                    pageScores[pagesIter] = 1;
                completeGroups();
            }
        }
    }

    // ----------------------------------------------------------
    // completeGroups — main gate evaluator
    // ----------------------------------------------------------
    //
    // Completes the first unlocked page whose sections are all hit, then
    // unlocks the locked pages of the same group whose requirements are met:
    //   A) one row of blocks names only completed pages;
    //   B) every required item count is reached;
    //   C) every required stat is reached;
    //   D) the group's max stat reaches the page's checksum.
    // The completed page's rewards are granted and listed, then every group
    // with no open page left is announced once.
    private static void completeGroups() {
        int recordsToIterate = pageHits.length;
        int storeHotspotToRecord;
        for (storeHotspotToRecord = 0; storeHotspotToRecord < recordsToIterate;++storeHotspotToRecord) {
            if (pageStates[storeHotspotToRecord] != 0) continue;
            // A page with no sections passes this check at once and completes on the first
            // evaluation.
            int satisfiedBits = 1;
            int hitsToIterate = pageHits[storeHotspotToRecord].length;
            int hitsIterator; for (hitsIterator = 0; hitsIterator < hitsToIterate; ++hitsIterator) {
                if (!pageHits[storeHotspotToRecord][hitsIterator]) {
                    satisfiedBits = 0;
                    break;
                }
            }
            // At most one page completes per call; the break at the end of this block stops the
            // scan. applyHit calls completeGroups again for each page it hits.
            if (satisfiedBits != 0) {
                AnimalScene.resume();
                pageStates[storeHotspotToRecord] = 2;
                updateButton(pages[storeHotspotToRecord].tag, false);
                byte recordByte = pages[storeHotspotToRecord].code;
                updateIcon(recordByte, false);
                byte hotspotTarget = pages[storeHotspotToRecord].code;
                // The page code indexes the 3-entry groupNames array, so codes must be 0 to 2.
                groupNames[hotspotTarget] = pages[storeHotspotToRecord].footer;
                int storeElement = hotspotTarget;
        
                int sequenceIterator;
                for (sequenceIterator = 0; sequenceIterator < recordsToIterate;++sequenceIterator) {
        
                    // Only locked pages of the completed page's group are considered. A page
                    // without blocks is never unlocked here.
                    if (pages[sequenceIterator].code != storeElement || pageStates[sequenceIterator] != 1) continue;
                    PackedData stateElement = pages[sequenceIterator];
                    byte[][] stateNodes = stateElement.blocks;
                    if (stateNodes == null)  continue;
        
                    boolean sceneGatesSat = false;
                    int stateIterator = 0;
                    // Rows are alternatives and the ids within a row must all hold. Each id must
                    // match the headerFlag of a completed page of the same group. An empty row is
                    // satisfied at once.
                    for (stateIterator = 0; stateIterator < stateNodes.length; stateIterator++) {
        
                        boolean nodeSatisfied = true;
                        int nodeIterator = 0;
                        for (nodeIterator = 0; nodeIterator < stateNodes[stateIterator].length;nodeIterator++) {
                            byte eventHotspot = stateNodes[stateIterator][nodeIterator];
                            boolean gateFound = false;
        
                            int roomIterator = 0;
                            for (roomIterator = 0; roomIterator < recordsToIterate;
                                 roomIterator++) {
                                if (pages[roomIterator].code == storeElement
                                    && pages[roomIterator].headerFlag == eventHotspot
                                    && pageStates[roomIterator] == 2) {
                                    gateFound = true;
                                    break;
                                }
                            }
                            if (!gateFound) nodeSatisfied = false;
                        }
                        if (nodeSatisfied) {sceneGatesSat = true;break;}
                    }

                    boolean itemGatesSat = true;
                    byte[] recordIds = stateElement.keys;
                    byte[] recordTargets = stateElement.values;
                    if (recordIds != null && recordTargets != null) {
                        for (int itemIterator = 0; itemIterator < recordIds.length; itemIterator++) {
                            if (AnimalScene.activeScene.itemCounts[recordIds[itemIterator]] < recordTargets[itemIterator]) {
                                itemGatesSat = false;
                                break;
                            }
                        }
                    }

                    boolean miscGatesSat = true;
                    byte[] statIds = stateElement.offsets;
                    byte[] statTargets = stateElement.sizes;
                    if (statIds != null && statTargets != null) {
                        for (int statIterator = 0; statIterator < statIds.length; statIterator++) {
                            if (AnimalScene.activeScene.params[statIds[statIterator]] < statTargets[statIterator]) {
                                miscGatesSat = false;
                                break;
                            }
                        }
                    }

                    // checksum serves as the minimum max stat of the group. A checksum of 0 passes
                    // whenever that stat is non-negative.
                    boolean levelGateSat = AnimalScene.activeScene.getMaxStat(storeElement) >= stateElement.checksum;
        
                    // On satisfaction, unlock the page and refresh its button and icon.
                    if (sceneGatesSat && itemGatesSat && miscGatesSat && levelGateSat) {
                        pageStates[sequenceIterator] = 0;
                        updateButton(stateElement.tag, true);
                        // updateIcon only acts for code 0, and only pages of the current area
                        // refresh it.
                        if (stateElement.tag == currentGroup) {
                            updateIcon(stateElement.code, true);
                        }
                        markFlag(sequenceIterator, 0);
                    }
                }
        
                byte recordValue = (pages[storeHotspotToRecord].code);
                int hotspotId = storeHotspotToRecord;
                Player storeScene = AnimalScene.activeScene;
                PackedData storeItem = pages[hotspotId];
                int storeItemCurrent = pageScores[hotspotId];
                String pageFooterStr = null;
                int filledSlots = 0;
        
                // The max-stat reward needs the page score to reach minValue and a nonzero maxValue.
                // Its sign picks text 293 or 294 after text 292.
                if (storeItemCurrent >= storeItem.minValue && storeItem.maxValue != 0) {
                    storeScene.changeMaxStat(recordValue, storeItem.maxValue);
                    String indexSuffix = GameCanvas.getText(292);
                    if (storeItem.maxValue > 0)
                        indexSuffix = indexSuffix + GameCanvas.getText(293);
                    else
                        indexSuffix = indexSuffix + GameCanvas.getText(294);
                    pageFooterStr = indexSuffix;
                    ++filledSlots;
                }
                if (storeItem.secondKeys != null) {
                    int storeItemIndex = 0;
                    for (storeItemIndex = 0; storeItemIndex < storeItem.secondKeys.length;storeItemIndex++) {
                        // thirdKeys holds the score each reward item needs, parallel to
                        // secondKeys. Each item is added once.
                        if (storeItemCurrent >= storeItem.thirdKeys[storeItemIndex]) {
                            storeScene.addItem(storeItem.secondKeys[storeItemIndex]);
                            String itemPrefix;
                            if (filledSlots > 0)
                                itemPrefix = pageFooterStr + "\n";
                            else
                                itemPrefix = "";
                            pageFooterStr = itemPrefix;
                            itemPrefix = pageFooterStr
                                       + ItemTable.getName(storeItem.secondKeys[storeItemIndex]);
                            itemPrefix = itemPrefix + "+1";
                            pageFooterStr = itemPrefix;
                            ++filledSlots;
                        }
                    }
                }
                if (storeItem.firstKeys != null) {
                    // Six buckets, so firstKeys values must be 0 to 5. Entries of the same stat
                    // are summed into one line. Example: +3 and -1 on stat 2 give "+2", and a net
                    // 0 shows nothing, though changeStat still runs for each entry.
                    int[] itemCategories = new int[6];
                    int itemCategoryIndex = 0;
                    for (itemCategoryIndex = 0; itemCategoryIndex < storeItem.firstKeys.length;itemCategoryIndex++) {
                        if (storeItemCurrent >= storeItem.firstWeights[itemCategoryIndex]) {
                            byte currentCategory = storeItem.firstKeys[itemCategoryIndex];
                            byte currentWord     = storeItem.secondAxis[itemCategoryIndex];
                            storeScene.changeStat(currentCategory, currentWord, false);
                            itemCategories[storeItem.firstKeys[itemCategoryIndex]] += storeItem.secondAxis[itemCategoryIndex];
                        }
                    }
                    int categoryIndex = 0;
                    for (categoryIndex = 0; categoryIndex < itemCategories.length; categoryIndex++) {
                        if (itemCategories[categoryIndex] == 0) continue;
                        // Negative totals carry their own minus sign, so only "+" is added.
                        String categoryPlus = itemCategories[categoryIndex] > 0 ? "+" : "";
                        String footerPrefix;
                        // Lines are joined with "\n", and only after the first one.
                        if (filledSlots > 0)
                            footerPrefix = pageFooterStr + "\n";
                        else
                            footerPrefix = "";
                        pageFooterStr = footerPrefix;
        
                        pageFooterStr = pageFooterStr + GameCanvas.getText(85 + categoryIndex);
        
                        pageFooterStr = pageFooterStr + categoryPlus;
                        pageFooterStr = pageFooterStr + itemCategories[categoryIndex];
                        ++filledSlots;
                    }
                }
                if (pageFooterStr != null) AnimalScene.showMessage(pageFooterStr);
                int grouping   = storeHotspotToRecord;
                // The state rules run before findAvailable, so the next-page announcement reflects
                // pages they open or close.
                setGroupStates(grouping, recordValue);
            
                int nextElementIndex = findAvailable(recordValue);
                if (AnimalScene.seqMode[recordValue]) {
                    if (nextElementIndex != -1) {
                        String yamlHeaderStr = GameCanvas.getText(328);
                        yamlHeaderStr = yamlHeaderStr
                                       + pages[nextElementIndex].label;
                        AnimalScene.showMessage(yamlHeaderStr);
                    } else {
                        String unlockStr = GameCanvas.getText(266);
                        unlockStr = unlockStr + " ";
                        unlockStr = unlockStr + GameCanvas.getText(267 + chapter);
                        AnimalScene.showMessage(unlockStr);
                    }
                }
                if (AnimalScene.activeScene.params[0] <= 0) {
                    AnimalScene.addLocalizedEntry(181);
                }
                // A final page ends the chapter through beginGame(5) after the rewards and
                // messages above.
                if (pages[grouping].hasGamma) {
                    AnimalScene.dirtyFlags[0] = true;
                    AnimalScene.beginGame(5);
                }
                break;
            }
        }
        // Check the content groups (0-2) for ones with no open page left.
        int groupIter;
        // A group counts as done when each of its pages is completed (2) or closed (3). A group
        // with no pages counts as done immediately.
        for (groupIter = 0; groupIter < 3;++groupIter) {
            boolean groupComplete = true;
            int pageStateIterator = 0;
            for (pageStateIterator = 0; pageStateIterator < pageStates.length;pageStateIterator++) {
                if (((pageStates[pageStateIterator] != 2) && (pageStates[pageStateIterator] != 3)) && (pages[pageStateIterator].code == groupIter)) {
                    groupComplete = false;
                    break;
                }
            }
        
            if (groupComplete && !groupShown[groupIter]) {
                if (chapter != 11) {
                    AnimalScene.addLocalizedEntry(266);
                    AnimalScene.addLocalizedEntry(267 + chapter);
                    groupShown[groupIter] = true;
                    // In other chapters at most one group is announced per call.
                    break;
                }
                // Last chapter: each group ends on its own closing page.
                int indexSelection = 4;
                switch (groupIter) {
                    case 0:
                        indexSelection = 4;
                        break;
                    case 1:
                        indexSelection = 9;
                        break;
                    case 2:
                        indexSelection = 14;
                        break;
                    default:
                        break;
                }
                AnimalScene.flagM = pageStates[indexSelection] == 2;
                AnimalScene.nextState = 5;
                AnimalScene.frameDelay = 20;
                AnimalScene.setStepIndex(10);
            }
        }
        // maxLevel is recomputed after every evaluation, since unlocks and state rules change
        // which pages are open.
        maxLevel = getMaxLevel();
    }

    /** Returns true if any group has shown its completion message. */
    public static boolean anyGroupShown() {
        for (int groupIter = 0; groupIter < groupShown.length;
                groupIter++) {
            if (groupShown[groupIter]) return true;
        }
        return false;
    }

    // Sets parameter 0 of the group-0 icon sprite (Sprite2 group 12) to the
    // selected state; other codes are ignored.
    private static void updateIcon(int code, boolean selected) {
            if (code != 0) return;
            Sprite2 hs = Sprite2.findFirst(12, code);
            if (hs != null) hs.setParam(0, selected?1:0);
        }

    /** Sets parameter 4 of the button for `tag`, or of the current area's fallback button. */
    private static void updateButton(int tag, boolean flag) {
        Sprite2 hs;
        if ((hs=Sprite2.findFirst(60, tag))!= null) {
            hs.setParam(4, flag ? 1 : 0);
            return;
        }
        // When the tag's own button is missing, a different area falls back to button 15 for areas
        // 0 to 4 and to 100 otherwise. When the tag is the current area, nothing is updated.
        if (currentGroup != tag) {
            switch (currentGroup) {
                case 0: case 1: case 2: case 3: case 4:    hs = Sprite2.findFirst(60, 15); break;
                default:              hs = Sprite2.findFirst(60, 100); break;
            }
            if (hs != null) {
                hs.setParam(4, flag ? 1 : 0);
                return;
            }
        }
    }

    // ----------------------------------------------------------------
    // setGroupStates(code, value)
    //
    // Applies the state rules of page `code` whose kind matches the kind of
    // the page's last choice (or is -1): each rule sets the state of the
    // pages of group `value` with the rule's header flag.
    // ----------------------------------------------------------------
    private static void setGroupStates(int code, int value) {
        // This first argument is a page index, not a group code. A page with no choice made keeps
        // kind 0 and matches kind-0 rules.
        int b = pageKinds[code];
        PackedData page = pages[code];
        // firstWeights, secondWeights and thirdWeights are parallel: new state, target header
        // flag, and required kind. A later rule overrides an earlier one for the same page.
        if (page.firstWeights == null) { return; }
        for (int stateIterator = 0; stateIterator < page.firstWeights.length;stateIterator++) {
            byte currentWeight = page.firstWeights[stateIterator];
            byte biVal = page.secondWeights[stateIterator];
            byte agoItem = page.thirdWeights[stateIterator];
            // A rule may set any state, including 3, which counts as done for the group checks.
            if (agoItem == b || agoItem == -1) {
                int recordIterator = 0;
                for (recordIterator = 0; recordIterator < pages.length;recordIterator++) {
                    if (pages[recordIterator].code == value
                     && biVal == pages[recordIterator].headerFlag)
                        pageStates[recordIterator] = currentWeight;
                }
            }
        }
    }

    // findAvailable: first unlocked page of the group, else -1.
    private static int findAvailable(int code) {
        int pageIterator;
        for (pageIterator = 0; pageIterator < pages.length; ++pageIterator) {
            if (pages[pageIterator].code == code && pageStates[pageIterator] == 0) return pageIterator;
        }
        return -1;
    }

    // activeSlots: the live pageStates array.
    public static int[] activeSlots() { return pageStates; }

    public static int[] pagesInGroup(int grpIdx) {
        int[] tmp = new int[20];
        int idx = 0;
        int groupIter;
        for (groupIter = 0; groupIter < pages.length;
                ++groupIter) {
            // Indices come in ascending page order. The result is null when the group has no
            // pages.
            if (pages[groupIter].code == grpIdx)  tmp[idx++] = groupIter;
        }
        if (idx > 0) {
            int[] result = new int[idx];
            int groupIterator = 0;
            for (groupIterator = 0; groupIterator < idx;
                    groupIterator++) {
                result[groupIterator] = tmp[groupIterator];
            }
            return result;
        }
        return null;
    }

    public static String getPageTitle(int gid)  { return pages[gid].title;  }

    // describePage: builds the requirement caption of a page.
    //   - "?????" when the page has no level, item or stat requirement;
    //   - otherwise text 289, then the level requirement, then
    //     "{item name}{count}{text 291} " per item and
    //     "{stat name}{value} " per stat.
    public static String describePage(int code) {
        int pageIndex = code;
        PackedData cell = pages[pageIndex];
        String out = "?????";
        // Any nonzero checksum triggers the caption, but only a positive one is printed.
        if (cell.checksum != 0 || cell.keys != null
                || cell.offsets != null) {
            out = GameCanvas.getText(289);
            if (cell.checksum > 0) {
                String tmp = out;
                tmp = tmp + GameCanvas.getText(292);
                tmp = tmp + cell.checksum;
                out = tmp + " ";
            }
            if (cell.keys != null) {
                out = out + GameCanvas.getText(290);
                int keyIterator = 0;
                for (keyIterator = 0; keyIterator < cell.keys.length;keyIterator++) {
                    String tmp = out;
                    tmp = tmp + ItemTable.getName(cell.keys[keyIterator]);
                    tmp = tmp + cell.values[keyIterator];
                    tmp = tmp + GameCanvas.getText(291);
                    out = tmp + " ";
                }
            }
            if (cell.offsets != null) {
                int offsetIterator = 0;
                for (offsetIterator = 0; offsetIterator < cell.offsets.length;offsetIterator++) {
                    String tmp = out;
                    tmp = tmp + GameCanvas.getText(85 + cell.offsets[offsetIterator]);
                    tmp = tmp + cell.sizes[offsetIterator];
                    out = tmp + " ";
                }
            }
        }
        return out;
    }

    public static String getPageLabel(int gid) { return pages[gid].label; }


    // ----------------------------------------------------------
    // hasPageOf — whether an unlocked group-0 page carries this tag
    // ----------------------------------------------------------
    //
    // The current area's own tag never counts.
    public static boolean hasPageOf(int externalSlotIndex) {
        int idx = 0;
        for (idx = 0; idx < pageStates.length;idx++) {
            if (((pageStates[idx] == 0) && (pages[idx].tag == externalSlotIndex))
             && ((pages[idx].code == 0))
             && externalSlotIndex != GameState.currentGroup) {
                return true;
            }
        }
        return false;
    }

    /**
     * Highest sizeA among unlocked pages. The result is 0 when none is positive.
     */
    private static byte getMaxLevel() {
        int idx = 0;
        byte newValue = 0;
        for (idx = 0; idx < pageStates.length;++idx) {
            if ((pageStates[idx] == 0) && (pages[idx].sizeA > newValue)) {
                newValue = pages[idx].sizeA;
            }
        }
        return newValue;
    }

    // ----------------------------------------------------------
    // collectOptions — distinct option flags of level `code`
    // ----------------------------------------------------------
    //
    // Walks every unlocked page, takes the flags of its groups on that level
    // and drops duplicates, keeping first-appearance order. Returns null when
    // there are none.
    public static byte[] collectOptions(int code) {
        byte[] result      = null;
        int tempMaxValue = 80;
        byte[] tmp         = new byte[tempMaxValue];
        byte[] dedupe      = new byte[tempMaxValue];
        int pending    = 0;
        int pageIterator;
        for (pageIterator = 0; pageIterator < pages.length;
                ++pageIterator) {
            if (pageStates[pageIterator] != 0) continue;
            PackedData cell = pages[pageIterator];
            byte[] cellKinds = null;
            int count = 0;
            int sound      = code;
            int keyIterator = 0;
            PackedData valueCont = cell;
            for (keyIterator = 0; keyIterator < valueCont.groups.length;
                    keyIterator++) {
                if (valueCont.groups[keyIterator].level == sound) count++;
            }
            if (count > 0) {
                cellKinds = new byte[count];
                int outIterator = 0;
                for (keyIterator = 0; keyIterator < valueCont.groups.length;
                        keyIterator++) {
                    if (valueCont.groups[keyIterator].level == sound) {
                        cellKinds[outIterator++] = valueCont.groups[keyIterator].flags;
                    }
                }
            }
            if (cellKinds != null) {
                System.arraycopy(cellKinds, 0, tmp, pending, cellKinds.length);
                pending += cellKinds.length;
            }
        }
        // One slot is kept for this -1 terminator, so unlocked pages may give at most 79 flags in
        // total.
        tmp[pending] = -1;
        int tmpValue = 0;
        int tempIterator;
        // Dedupe keeps first-seen order. Example: flags 2,1,2,3 give 2,1,3.
        for (tempIterator = 0; tempIterator < pending;tempIterator++) {
            boolean alreadyOut = false;
            int chkIterator = 0;
            for (chkIterator = 0; chkIterator < tmpValue;chkIterator++) {
                if (dedupe[chkIterator] == tmp[tempIterator]) {alreadyOut = true;break;}
            }
            if (!alreadyOut) dedupe[tmpValue++] = tmp[tempIterator];
        }
        if (tmpValue > 0) {
            result = new byte[tmpValue];
            int outIterator = 0;
            for (outIterator = 0; outIterator < tmpValue;outIterator++) {
                result[outIterator] = dedupe[outIterator];
            }
            return result;
        }
        return null;
    }

    // ----------------------------------------------------------
    // collectFlagged — slots of the unlocked hasBeta pages of group `code`
    // ----------------------------------------------------------
    //
    // Only pages without a pair index count. Returns null when none qualify.
    public static byte[] collectFlagged(int code) {
        byte[] result      = null;
        // At most 10 pages can qualify.
        byte[] tmp         = new byte[10];
        int tmpValue   = 0;
        int idx        = 0;
        for (idx = 0; idx < pages.length;++idx) {
            if ((pageStates[idx] == 0) && (pages[idx].hasBeta)) {
                byte flag = pages[idx].codeFor(code);
                if (flag != -1 && pages[idx].sizeB == -1) {
                    tmp[tmpValue++] = flag;
                }
            }
        }
        if (tmpValue > 0) {
            result = new byte[tmpValue];
            int outIdx = 0;
            for (outIdx = 0; outIdx < tmpValue;outIdx++) {
                result[outIdx] = tmp[outIdx];
            }
        }
        return result;
    }

    // ----------------------------------------------------------
    // activeFlags — which of the three slots of group `code` hold an unlocked
    // page with a pair index
    // ----------------------------------------------------------
    //
    // When no slot qualifies, the music player is stopped and released.
    public static boolean[] activeFlags(int code) {
        boolean[] result = new boolean[3];
        boolean remaining  = false;
        int idx        = 0;
        for (idx = 0; idx < pages.length;++idx) {
            if (pageStates[idx] != 0) continue;
            byte flag = pages[idx].codeFor(code);
            if (flag == -1) continue;
            if (pages[idx].sizeB == -1) continue;
            remaining = true;
            // codeFor results are used as indices here, so they must be 0 to 2.
            result[flag] = true;
        }
        // The player is released only when no slot qualifies. It must be set again before a later
        // call can stop it.
        if (!remaining && musicPlayer != null) {
            musicPlayer.setParam(1, 0);
            musicPlayer = null;
        }
        return result;
    }

    // ----------------------------------------------------------
    // pickDialog — random animation of the first unlocked or completed page
    // that has a group with flag `slot`; null if none
    // ----------------------------------------------------------
    public static Animation pickDialog(int slot) {
        for (int pageIndex = 0; pageIndex < pages.length; pageIndex++) {
            if (pageStates[pageIndex] == 0 || pageStates[pageIndex] == 2) {
                PackedData page = pages[pageIndex];
                Animation picked = null;
                for (int groupIndex = 0; groupIndex < page.groups.length; groupIndex++) {
                    if (page.groups[groupIndex].flags == slot) {
                        // The group must hold at least one animation, since nextInt rejects 0.
                        // Only the first group with the flag is tried on each page, and earlier
                        // pages win.
                        Random random = new Random();
                        int choice = random.nextInt(page.groups[groupIndex].slots.length);
                        picked = page.groups[groupIndex].slots[choice];
                        break;
                    }
                }
                if (picked != null) {
                    return picked;
                }
            }
        }
        return null;
    }

    // =======================================================================
    // DIALOG PHASE — dialog/option-driven gameplay loop
    // =======================================================================
    //
    // When no dialog runs, update() only waits for the message box to be
    // dismissed. Otherwise `phase` selects the branch below.

    // ---------------------------------------------------------------------------
    // update — one tick of dialog logic
    // ---------------------------------------------------------------------------
    public static void update() {
        if (!isActive) {
            AnimalScene.activeScene.setFlag(8, true);
            if (message != null) {
                AnimalScene.activeScene.setFlag(8, false);
                // clearKeyState keeps this dismissal press from reaching other handlers in the same
                // tick.
                if (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11)) {
                    message = null;
                    rightPanel = null;
                    leftPanel = null;
                    isActive = false;
                    GameCanvas.clearKeyState();
                }
            }
        } else {
            AnimalScene.activeScene.setFlag(8, false);
            switch (phase) {
                default:
                    break;
    
                // Text mode: types out the current dialog; when it is done,
                // binds its target and moves on to its next phase.
                case PHASE_TEXT:
                // Text waits until the current actor stops animating.
                if (AnimalScene.currentActor != null && AnimalScene.currentActor.isAnimating()) return;
    
                AnimalScene.arrowSprite.tick();
                currentDialog = dialogs[phaseIndex];
                if (currentDialog.done) {
                    if (currentDialog.targetType != 0) {
                        byte actorHsHotSpot = currentDialog.targetType;
                        // menuIds is indexed by targetType, so types 1 to 8 are valid.
                        Sprite2 hs = Sprite2.findFirst(menuIds[actorHsHotSpot],
                                currentDialog.targetId);
                        AnimalScene.setTargetActor(hs, 3000);
                        if (currentDialog.bindOverlay) {
                            if (hs != null) overlay=hs;
                        }
                        // Type 1 clears the overlay even if bindOverlay has just set it.
                        if (currentDialog.targetType == 1) {
                            overlay = null;
                        }
                    }
                    // The dialog is reset so it can play again when revisited.
                    currentDialog.reset();
                    phase = currentDialog.nextPhase;
                    phaseIndex = currentDialog.nextIndex;
                    // Any phase other than option drops the panels and returns. The new phase runs
                    // from the next tick.
                    if (phase != PHASE_OPTION) {
                        resetDialog();
                        return;
                    }
                    // Entering an option screen restarts the cursor and timer and sets a 500 ms
                    // input delay.
                    cursor = 0;
                    elapsed=0;
                    GameCanvas.inputDelay=500;
                    return;
                }
    
    
                if (rightPanel != null &&
                        currentDialog.getSide() == 1) rightPanel.tick();
                if (leftPanel != null&&
                        currentDialog.getSide() == 0)  leftPanel.tick();
    
    
                // Either the auto-advance timer or key 5 or 11 advances the text. A message
                // overlay makes a press finish the dialog at once.
                if ((currentDialog.autoAdvance != 0 && currentDialog.isTimeUp()) || GameCanvas.isKeyPressed(5)|| GameCanvas.isKeyPressed(11)) {
                    if (textDone || AnimalScene.hasOverlay()) {
                        finishDialog();
                        return;
                    }
                    
                    // The first press only reveals the whole line. The next paint then clamps the
                    // count and sets textDone, so a later press finishes the dialog.
                    charsShown = currentDialog.getLine().length();
                }
                return;
    
            case PHASE_OPTION:
                
                if (AnimalScene.blinkHidden || !AnimalScene.isListEmpty()) return;{
                    currentLevel = levels[phaseIndex];
                    switch(GameCanvas.getTouchedArea()) {
                    case 9:// swap in a random choice set (item 18)
                       if (pages[activeIndex].hasLargeGroup() && AnimalScene.activeScene.useItem(18)) {
                            PackedData special = pages[activeIndex];
                            Entry seectEntry = null;
                            int select = 0;
                            for(select=0;select < special.sections.length;select++) {
                                Entry[] junk;
                                // Item 18 is already spent by this point. The replacement comes
                                // from the first kind-0 section holding at least 20 entries.
                                if(special.sections[select].flags == 0 && (junk = special.sections[select].tables).length >= 20) {
                                    seectEntry = junk[GameCanvas.randomRange(10, junk.length)];
                                    break;
                                }
                            }
                              Entry added = new Entry(); 
                              int change = seectEntry.choices.length;
                              added.id=currentLevel.id;
                              added.prompt=seectEntry.prompt;
                              added.statDeltas = new byte[change];
                              added.nextIndices = new byte[change];
                              added.nextPhases = new byte[change];
                              added.scores = new byte[change];
                              added.kinds = new byte[change];
                              added.choices = new String[change];
                              // The new entry takes its texts, scores, deltas and kinds from the
                              // picked entry. Every choice is routed to the current entry's first
                              // next phase and index.
                              for(int i=0;i<change;i++) {
                                  added.statDeltas[i]=seectEntry.statDeltas[i];
                                  added.nextIndices[i]=currentLevel.nextIndices[0];
                                  added.nextPhases[i]=currentLevel.nextPhases[0];
                                  added.scores[i]=seectEntry.scores[i];
                                  added.kinds[i]=seectEntry.kinds[i];
                                  added.choices[i]=seectEntry.choices[i];
                              }
                              
                               // The swap replaces levels[phaseIndex] for the rest of this run, so
                               // revisiting the same index shows the swapped set.
                               levels[phaseIndex]=added;
                                elapsed=0;
                                 cursor = 0;
                        }
                      break;
                      
                    case 7: // drop the weakest choice (item 16)
                        {
                        int n;
                        // The length test comes before useItem, so item 16 is consumed only when
                        // there are two or more choices to reduce.
                        if (currentLevel.choices.length >= 2 && AnimalScene.activeScene.useItem(16)
                                && (n = currentLevel.choices.length) >= 2) {
                        Entry level = currentLevel;
                        int nGate = 0;
                        int cuboid = 999;
                        int nPock = 999;
                        int nIterator = 0;
                        // The last comparison to move nGate wins. Lowest-delta checks run after
                        // lowest-score checks, so the delta can override the score. Example:
                        // scores {1,5,3} and deltas {0,-2,4} remove choice 1.
                        for (nIterator = 0; nIterator < level.scores.length; ++nIterator) { 
                            if (level.scores[nIterator] < cuboid) {
                                cuboid = level.scores[nIterator];
                                nGate = nIterator;
                            }
                            if (level.statDeltas[nIterator] < nPock) {
                                nPock = level.statDeltas[nIterator]; 
                                nGate = nIterator;
                            }
                        }
                        int nSel = nGate;
                        int turn = n-1;
                        Entry tech = new Entry();
                        tech.id = currentLevel.id;
                        tech.prompt = currentLevel.prompt;
                        tech.statDeltas = new byte[turn];
                        tech.nextIndices = new byte[turn];
                        tech.nextPhases = new byte[turn];
                        tech.scores = new byte[turn];
                        tech.kinds = new byte[turn];
                        tech.choices = new String[turn];
                        int nc = 0;
                        for (int j=0;j < n;j++) {
                            if(j == nSel)continue;{
                                tech.statDeltas[nc]=currentLevel.statDeltas[j];
                                 tech.nextIndices[nc]=currentLevel.nextIndices[j];
                                 tech.nextPhases[nc]=currentLevel.nextPhases[j];
                                 tech.scores[nc]=currentLevel.scores[j];
                                 tech.kinds[nc]=currentLevel.kinds[j];
                                 tech.choices[nc]=currentLevel.choices[j];
                                 nc++;
                            }
                        }
                        levels[phaseIndex]=tech;
                        elapsed=0;
                         cursor = 0;
                        }
                        break;
                        }
                        
                    case 13: // pause the timer (item 17)
                        // Item 17 is consumed only when the timer is not already paused. The pause
                        // lasts until a choice is taken.
                        if (!isSkipping && AnimalScene.activeScene.useItem(17) && !isSkipping) isSkipping=true;
                        break;
                        
                    case 15: // move the cursor to the best choice (item 19)
                        if(AnimalScene.activeScene.useItem(19)) {
                        final Entry eEnd = currentLevel;
                        int eEndIterator = 0;
                        int idEndIterator=0;
                        int val  = -999;
                        int visi = -999;
                        // As with removal, the stat delta is checked second and can override the
                        // score. Example: scores {4,1} and deltas {0,3} move the cursor to choice
                        // 1.
                        for (idEndIterator = 0; idEndIterator < eEnd.scores.length; ++idEndIterator) { 
                            if (eEnd.scores[idEndIterator] > val) {
                                val = eEnd.scores[idEndIterator];
                                eEndIterator = idEndIterator;
                            }
                            if (eEnd.statDeltas[idEndIterator] > visi) {
                                visi = eEnd.statDeltas[idEndIterator]; 
                                eEndIterator = idEndIterator;
                            }
                        }
                        cursor = eEndIterator;
                        }
                       break;

                    default:
                        break;
                    }

                    if (!isSkipping) elapsed+=GameCanvas.frameTime;
                    int uDid  = currentLevel.choices.length;
                    // A choice is taken when key 5 or 11 is pressed or the 5000 ms timer has run
                    // out. Until then, keys 1/8 and 2/14 move the cursor with wrap-around.
                    if (!GameCanvas.isKeyPressed(5) && !GameCanvas.isKeyPressed(11) && elapsed < 5000) {
                        if (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(8)) {
                            // Adding uDid keeps the value non-negative. Example: with 3 choices,
                            // moving up from 0 gives (3+0-1)%3 = 2.
                            cursor = (uDid + cursor - 1) % uDid;
                        } else if (GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(14)) {
                            cursor = (cursor + 1) % uDid;
                        } 
                      AnimalScene.loadSectionOnce(11, 318, 323);
                    } else {
                            AnimalScene.choiceMade = true;
                            AnimalScene.clearHitAreas();
                            phase = currentLevel.nextPhases[cursor];
                            phaseIndex = currentLevel.nextIndices[cursor];
                            // The choice score adds to whatever applyHit stored. completeGroups
                            // later compares this total against the page's reward thresholds.
                            pageScores[activeIndex] +=
                                    currentLevel.scores[cursor];
                            // Only the last choice's kind is kept. setGroupStates uses it to pick
                            // which state rules apply.
                            pageKinds[activeIndex] = currentLevel.kinds[cursor];
                            AnimalScene.activeScene.changeMaxStat(currentSlot,
                                    currentLevel.statDeltas[cursor]);
                            isSkipping=false;
                            if (phase != PHASE_OPTION) {
                                resetDialog();
                                return;
                            }
                            cursor = 0;
                            elapsed=0;
                            GameCanvas.inputDelay=500;
                    }
                    
                }
                return;
    
            case PHASE_PAGE_MENU:
    
                // Only special pages have the paid retry menu. Others end at once through
                // advance().
                if (pages[menuIndex].hasLargeGroup()) {
                    if (!(AnimalScene.actionPressed)) {
                        // The overlay is loaded with the page score each tick until an action
                        // arrives, unless isBusy.
                        if (!isBusy)  AnimalScene.loadOverlay(pageScores[menuIndex]);
                        return;
                    }
                    AnimalScene.actionPressed=false;
                    if (AnimalScene.eventCode == 282)//retry
                   {
                        if (AnimalScene.eventArg == 1) {
                            // A retry costs 1500 of stat 4, clears the page score and replays the
                            // same slot. Without enough coins, screen 283 is shown.
                            if (AnimalScene.activeScene.params[4] >= 1500) {
                                AnimalScene.activeScene.changeStat(4,-1500,false);//Coin
                                pageScores[menuIndex] = 0;
                                startLevel(currentGroup,currentSlot);
                                isBusy=false;
                                return;
                            }
                            else {
                                AnimalScene.fadeState=2;
                                AnimalScene.enterLevelWithMode(283, 0, true);
                                return;
                            }
                        } else  advance();//close
                        return;
                    }
                    if (AnimalScene.eventCode == 283){
                        if (AnimalScene.eventArg == 1){
                            AnimalScene.setStepIndex(14);
                            isBusy=false;
                        }
                        else advance();
                    }
                    return;
                }
                advance();
                return;
            }
        }
    }

    // ---------------------------------------------------------------------------
    // paint — draw the current phase; called every frame
    // ---------------------------------------------------------------------------
    public static void paint(Graphics g) {
        if (AnimalScene.confirmLock) return;
        Graphics g2 = g;
        if (!isActive) {
            if (message != null) {
                drawText(g2, 1, 0, message);
            }
        } else {
            switch (phase) {
            default:
                break;
    
            case PHASE_TEXT:
               currentDialog = dialogs[phaseIndex];
                String msgDialog = AnimalScene.stripPrefix(currentDialog.getLine());
                int[] positionDialog = AnimalScene.parseIntArray(currentDialog.getLine());
                msgDialog = AnimalScene.parseUnlockTag(msgDialog);
                
                drawText(g2, currentDialog.getSide(),
                        currentDialog.labels[currentDialog.frameIndex].param,
                        msgDialog);
    
                if (positionDialog != null) {
                    // The position array is x, y, width, height, and the font is centred in it.
                    // Example: {10,20,40,30} gives 30,35.
                    AnimalScene.currentFont.setPosition(positionDialog[0] + positionDialog[2] / 2,
                            positionDialog[1] + positionDialog[3] / 2);
                    AnimalScene.currentFont.tick();
                    AnimalScene.currentFont.draw();
                }
                break;
                
            case PHASE_OPTION:
                GameCanvas.setFillColor(0x78000000);
                GameCanvas.fillAlphaRect(g, 0, 0, 240, 320);
                TextRenderer banner = AnimalScene.sprites[9];
                TextRenderer hmm =  AnimalScene.font;
                currentLevel = levels[phaseIndex];
                String slide = currentLevel.prompt;
                String[] push = currentLevel.choices;
                int slack = 0;
                // Banner frame 14 is used for more than two choices, 15 otherwise. Its first four
                // rects hold the item buttons and the choices use rects 4 and up.
                if (push.length > 2) slack = 14;
                else slack = 15;
                banner.drawFrame(g, slack,0,0,0,0);
                AnimalScene.initHitAreas(banner,slack, new int[] {49,51,55,57} );
                int[][] slot = new int[4][];
                    for (int calc = 0; calc < 4;calc++) {
                        slot[calc] = new int[4];
                        banner.getFrameRect(slack, 0, calc, slot[calc], 0, true);
                    }
                
                // Item counts next to the four item buttons.
                TextRenderer small = AnimalScene.sprites[20];
                hmm.setStyle(0);
                small.drawFrame(GameCanvas.graphics, 16, 0, slot[0][0]+18+8, slot[0][1]+6+8, 0);
                hmm.drawString(GameCanvas.graphics, ("x"+(AnimalScene.activeScene.itemCounts[16])),
                         slot[0][0]+18+16,slot[0][1]+6,20,true);
        
                small.drawFrame(GameCanvas.graphics, 18, 0, slot[1][0]+18+8, slot[1][1]+6+8, 0);
                hmm.drawString(GameCanvas.graphics, ("x"+(AnimalScene.activeScene.itemCounts[18])),
                      slot[1][0]+18+16,slot[1][1]+6,20,true);
        
                small.drawFrame(GameCanvas.graphics, 17, 0, slot[2][0]+18+8, slot[2][1]+6+8, 0);
                hmm.drawString(GameCanvas.graphics, ("x"+(AnimalScene.activeScene.itemCounts[17])),
                      slot[2][0]+18+16,slot[2][1]+6,20,true);
                
                small.drawFrame(GameCanvas.graphics, 19, 0, slot[3][0]+18+8, slot[3][1]+6+8, 0);
                hmm.drawString(GameCanvas.graphics, ("x"+(AnimalScene.activeScene.itemCounts[19])),
                      slot[3][0]+18+16,slot[3][1]+6,20,true);
                
                hmm.setStyle(0);
                hmm.drawWrapped(g, AnimalScene.font.wrap(slide, 200), 20, 47, 6);
                for (int idx = 0; idx < push.length; idx++) {
                    int[] choiceRect = new int[4];
                    int ry = 0;
                    banner.getFrameRect(slack,0, idx + 4, choiceRect,0, true);
                    if (idx == cursor) {
                        // Highlight with a bar that fills as the timer runs.
                        ry = ((choiceRect[2] - 4) * elapsed) / 5000;
                        GameCanvas.graphics.setColor(0xFFFF00);
                        GameCanvas.graphics.drawRect(choiceRect[0], choiceRect[1], choiceRect[2],
                                choiceRect[3]);
                        GameCanvas.graphics.fillRect(choiceRect[0] + 2, choiceRect[1] + 2,ry,choiceRect[3]-4);
                    }
                    if (elapsed >= 5000)   hmm.setStyle(0);
                    hmm.drawWrapped(g, AnimalScene.font.wrap(push[idx], choiceRect[2] - 10),
                            choiceRect[0]+2, choiceRect[1]+(choiceRect[3] >> 1),
                             6);
                }
                break;
            }
        }
    }

    /**
     * Only playback state is cleared. Page arrays and their states survive until the next
     * loadStage.
     */
    public static void reset() {
        AnimalScene.clearHitAreas();
        activeIndex = -1;
        scratchBytesA = null;
        scratchBytesB = null;
        phase = PHASE_TEXT;
        phaseIndex = 0;
        isActive = false;
        currentSlot = -1;
        cursor = 0;
        dialogs = null;
        levels = null;
        currentDialog = null;
        currentLevel = null;
        menuIndex = -1;
        subIndex = -1;
        message = null;
    }

    // ----------------------------------------------------------
    // startLevel — start the dialog of slot `slot` in group `group`
    // ----------------------------------------------------------
    //
    // Takes the first unlocked page whose slot for the group matches and
    // plays the first section after the already hit ones (section 0 if none
    // is hit). If that section has no dialog, the group's name is shown
    // instead.
    public static void startLevel(int group, int slot) {
        int i;
        currentSlot = slot;
        phase        = PHASE_TEXT;
        phaseIndex = 0;
        menuIndex      = -1;
        subIndex      = -1;

        for (i = 0; i < pages.length; ++i) {
            if (pageStates[i] != 0 || pages[i].codeFor(group) != slot) continue;
            {
                activeIndex = i;
                PackedData cell=pages[i];
                boolean[] hitRecord = pageHits[activeIndex];
                Animation[] targetProgram = null;
                
                // The section to play is section 0 until it is hit. After that it is the first
                // kind-0 section, from index 1 up, that is not hit while the one before it is. The
                // same search runs three times below, for dialogs, entries and subIndex, and all
                // three must pick the same section. At least one section is required.
                if (hitRecord[0]) {
                    for (int targetProgramIterator = 1;
                            targetProgramIterator < cell.sections.length;
                            targetProgramIterator++) {
                        if (cell.sections[targetProgramIterator].flags == 0
                                && !hitRecord[targetProgramIterator]
                                && hitRecord[targetProgramIterator - 1]) {targetProgram = cell.sections[targetProgramIterator].entries;break;}
                    }
                 }else targetProgram = cell.sections[0].entries;
                dialogs = targetProgram;
                
                PackedData cells=pages[i];
                boolean[] hitRecords = pageHits[activeIndex];
                PackedData core=cells;
                Entry[] classCells = null;
                
                if (hitRecords[0]) {
                    for (int targetProgramIterator = 1;
                            targetProgramIterator < core.sections.length;
                            targetProgramIterator++) {
                        if (core.sections[targetProgramIterator].flags == 0
                                && !hitRecords[targetProgramIterator]
                                && hitRecords[targetProgramIterator - 1]) {classCells = PackedData.shuffleAndSplit(core.sections[targetProgramIterator].tables);break;}
                    }
                 }else classCells = PackedData.shuffleAndSplit(core.sections[0].tables);
                
                levels = classCells;
                
                if (dialogs != null) {
                    menuIndex = i;
                    int nextSection;
                    if (hitRecords[0]) {
                        nextSection = -1;
                        for (int targetProgramIterator = 1;
                                targetProgramIterator < core.sections.length;
                                targetProgramIterator++) {
                            if (core.sections[targetProgramIterator].flags == 0
                                    && !hitRecords[targetProgramIterator]
                                    && hitRecords[targetProgramIterator - 1]) {nextSection = targetProgramIterator;break;}
                        }
                    } else nextSection = 0;
                    subIndex = nextSection;
                    currentDialog = dialogs[0];
                    currentDialog.reset();
                    isActive = true;
                    return;
                }
                // Only the first matching page is tried. If it has no playable section, the loop
                // ends here and the group name is shown instead.
                break;
            }
        }
        // groupNames is indexed by slot here. An entry stays null until a page of that code
        // completes, and a null message shows nothing at all.
        message = groupNames[currentSlot];
        isActive = false;
    }



    // ---------------------------------------------------------------------------
    // autoStart — starts the first unplayed auto-start page of the current
    // area, unless a dialog is already running.
    // ---------------------------------------------------------------------------
    static void autoStart() {
        int group = currentGroup;
        byte currentHotspot = -1;
        for (int i = 0; i < pages.length; ++i) {
            if (pageStates[i] == 0 && group == pages[i].tag && pages[i].hasAlpha && !pageHits[i][0]) {
                // The page code is passed as the slot, and startLevel matches it against codeFor
                // of the current area.
                currentHotspot = pages[i].code;
                break;
            }
        }
        byte slot = currentHotspot;
        // An auto-start page is started only when no dialog runs and its first section is not yet
        // hit.
        if (slot != -1 && !isActive) {
            startLevel(GameState.currentGroup, slot);
        }
    }
    
    public static int getScore() {
        // Valid only after startLevel found a dialog; menuIndex is -1 otherwise.
        return pageScores[menuIndex];
    }

    // ---------------------------------------------------------------------------
    // advance — ends the running dialog: marks its section hit, sets its
    // flag, re-evaluates all pages and drops the panels.
    // ---------------------------------------------------------------------------
    public static void advance() {
        isActive = false;
        // The section is marked hit before completeGroups runs, so the page can complete on this
        // very call. menuIndex and subIndex must be set by startLevel.
        pageHits[menuIndex][subIndex] = true;
        // This flags the first trigger of the following section, not of the one just played.
        markFlag(activeIndex,subIndex + 1);
        completeGroups();
        // This is taken after completeGroups, so slots of pages unlocked just now are included.
        readyFlags=activeFlags(currentGroup);
        rightPanel = null;
        leftPanel = null;
        isBusy=false;
    }

    // Sets the first trigger of the given section as a tile flag and shows
    // its toggle sprite (Sprite2 group 61) with its icon, if any.
    private static void markFlag(int groupIndex, int subGroupIndex) {
        PackedData page = pages[groupIndex];
        // An index past the last section, or a section without extras, yields -1, and nothing is
        // flagged.
        byte i = subGroupIndex < page.sections.length && page.sections[subGroupIndex].extras != null
                ? page.sections[subGroupIndex].extras[0] : (byte) -1;
        if (i != -1) {
            tileFlags[i] = true;
            Sprite2 hs;
            if ((hs = Sprite2.findFirst(61, i)) != null) {
                hs.setParam(1, 1);
                int icon;
                // iconByGroup is indexed by trigger id here. Any trigger that has a group-61
                // toggle sprite must be below 10.
                if ((icon=iconByGroup[i])!=-1){
                    hs.addHoverListener(AnimalScene.sprites[10]);
                    hs.notifyHoverOut(icon, -1);
                } 
            }
        }
    }

    private static void finishDialog() {
             currentDialog.finish();
             resetDialog();
    }


    /**
     * Resets the character count and the text completion flag and drops both
     * speaker panels.
     */
    private static void resetDialog() {
        charsShown=0;
        textDone=false;
        rightPanel = null;
        leftPanel = null;
    }

    private static void drawText(Graphics g, int side, int i, String msg) {
        // When the message names a CG that loads, the dialog finishes and nothing is drawn.
        if (AnimalScene.loadCgByName(msg)) {
            finishDialog();
            return;
        }
        int darkMode = 0;
        // Side 2 with offset 5 blacks out the whole 240x320 screen. It also skips the text box and
        // draws the text higher, at y 128 instead of 255.
        if (side == 2&& i == 5) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
        if (side == 2&& i == 5 ) darkMode=1;
        
        int len = msg.length();
        // charsShown grows by one per paint call. Once it passes the length it is clamped and
        // textDone is set. Typing speed is therefore tied to the frame rate.
        if (++charsShown > len)  {charsShown = len;textDone=true;}
        // A backslash is never shown on its own; reveal it with the next character, if there is one.
        if (charsShown < len && msg.charAt(charsShown - 1) == '\\') charsShown++;
        msg = msg.substring(0, charsShown);
            String title = " ";
            // Panel frames are fixed when a panel is first created. Example: params[5] = 2 with
            // offset 0 gives narration frame 2*14+8 = 36.
            int x = AnimalScene.frameOffsets[currentSlot] + i;
            int y = AnimalScene.activeScene.params[5] * 14 + 8+i;
                if (rightPanel == null && side == 1) {
                    rightPanel = new Sprite(AnimalScene.sprites[AnimalScene.bandWidths[currentSlot]], 240, 235);
                    rightPanel.setFrame(x);
                }
                if (leftPanel == null && side == 0) {
                    leftPanel = new Sprite(AnimalScene.sprites[14], 0, 235);
                    leftPanel.setFrame(y);
                }
                // Panels are hidden while the current actor animates, but the text box is still
                // drawn.
                boolean canEnd = AnimalScene.currentActor != null && AnimalScene.currentActor.isAnimating();
                if (side ==1) {
                    if (!canEnd) rightPanel.draw();
                    title = GameCanvas.getText(1+currentSlot);
                    
                }
                else if (side ==0) { 
                    if (!canEnd) leftPanel.draw();
                    title = GameCanvas.getText(0);//narration
                    }
        
                
                if (darkMode == 0) {
                // Translucent text box with a white border and the speaker name.
                GameCanvas.setFillColor(0xAA000000);
                GameCanvas.fillAlphaRect(g, 0, 235, 240, 85);
                GameCanvas.graphics.setColor(0xFFFFFF);
                GameCanvas.graphics.drawRect(1, 235, 237, 85);
                AnimalScene.font.setStyle(2);
                AnimalScene.font.drawString(g, title, 3, 238, 20, true);
                }
                
                int iter = 255;
                if (darkMode == 1) iter=128;
                AnimalScene.font.setStyle(0);
                AnimalScene.font.drawWrapped(g, AnimalScene.font.wrap(msg, 230), 3,iter, 20);
                
                AnimalScene.arrowSprite.setPosition(120, 320);
                AnimalScene.arrowSprite.draw();
    }

    public static boolean isActive() { return isActive; }

    /** False while a dialog or a message is shown or the active animation is still running. */
    public static boolean canExit() {
        // Idle means no dialog is running and no message is shown.
        boolean idle = !((!isActive && message != null) || isActive);
        return idle && (AnimalScene.activeAnim == null || AnimalScene.activeAnim.done);
    }

}
