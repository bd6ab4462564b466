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
//   isActive(), startLevel(area, slot), pickDialog(slot), getScore(), advance()
//   collectOptions(slot), collectFlagged(slot), activeFlags(slot)
//   hasPageOf(tag), activeSlots()
//   getPageTitle / getPageLabel / pagesInGroup / describePage — UI helpers
// ---------------------------------------------------------------------------
final class GameState {

    // Playback mode; selects which paint/update branch runs.
    private static final int PHASE_TEXT      = 0;
    private static final int PHASE_OPTION    = 1;
    private static final int PHASE_PAGE_MENU = 2;

    public static int   currentArea = 15;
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
    private static int[] targetGroups = { -1, 10, 11, 12, 60, 61, 62, 63, 64 };

    // --- Dialog playback state ---
    private static boolean isActive = false;
    private static int phase = PHASE_TEXT;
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
    static Sprite2 focusedSprite;

    // Time spent on the current option screen in ms; at 5000 the highlighted
    // choice is taken.
    private static int elapsed;
    // True while the option timer is paused.
    private static boolean isSkipping = false;

    // ---------------------------------------------------------------------------
    // loadStage — build per-chapter arrays for chapter chapterIndex
    // ---------------------------------------------------------------------------
    //
    // Reads every page of the FMON bundle into a PackedData, allocates its
    // pageHits row and starts it unlocked when the page is marked compact,
    // otherwise locked.
    public static void loadStage(int chapterIndex) {
        // pageCounts has 12 entries, so chapterIndex must be 0 to 11.
        String path = "/FMON" + chapterIndex + ".png";
        pages      = new PackedData[pageCounts[chapterIndex]];
        pageHits   = new boolean[pages.length][];
        pageStates = new int[pages.length];
        pageScores = new int[pages.length];
        pageKinds  = new int[pages.length];
        // Group announcements are per chapter, so they start over.
        for (int i = 0; i < groupShown.length; ++i) groupShown[i] = false;
        loadCount = 0;
        GameCanvas.openPack(path);
    
        int pageIter;
        for (pageIter = 0; pageIter < pages.length;++pageIter) {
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
            pageHits[pageIter]    = new boolean[pages[pageIter].sections.length];
        }
        GameCanvas.closePack();
    }

    // ----------------------------------------------------------
    // applyHit — mark the section triggered by id `id`
    // ----------------------------------------------------------
    //
    // For every unlocked page, finds the first section whose trigger list
    // contains the id, marks it hit, stores the page score and re-evaluates
    // all pages.
    public static void applyHit(int id, int score, boolean unlocked) {
        int pagesIter;
        for (pagesIter = 0; pagesIter < pages.length;++pagesIter) {
            // Only unlocked pages receive hits. Locked, completed and closed pages ignore the id.
            if (pageStates[pagesIter] != 0)
                continue;
            PackedData page = pages[pagesIter];
            int hitSection = -1;
            // The labelled break stops at the first section listing the id, so one id marks at
            // most one section per page. Trigger bytes are widened to int, so ids outside
            // -128..127 never match.
            search:
            for (int sectionIndex = 0; sectionIndex < page.sections.length; sectionIndex++) {
                byte[] triggers = page.sections[sectionIndex].triggers;
                if (triggers != null) {
                    for (int triggerIndex = 0; triggerIndex < triggers.length; triggerIndex++)
                        if (triggers[triggerIndex] == id) {hitSection = sectionIndex;break search;}
                }
            }

            if (hitSection != -1) {
                pageHits[pagesIter][hitSection] = true;
                // An unlocked hit always scores at least 1. Example: score 0 stores 1 and score 7
                // stores 7. A locked hit stores 0. Either way the previous score is replaced.
                if (!unlocked)
                    pageScores[pagesIter] = 0;
                else if (score > 0)
                    pageScores[pagesIter] = score;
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
    //   D) the group's max stat reaches the page's requiredMaxStat.
    // The completed page's rewards are granted and listed, then every group
    // with no open page left is announced once.
    private static void completeGroups() {
        int pageCount = pageHits.length;
        int pageIndex;
        for (pageIndex = 0; pageIndex < pageCount;++pageIndex) {
            if (pageStates[pageIndex] != 0) continue;
            // A page with no sections passes this check at once and completes on the first
            // evaluation.
            int allHit = 1;
            int hitCount = pageHits[pageIndex].length;
            int hitIndex; for (hitIndex = 0; hitIndex < hitCount; ++hitIndex) {
                if (!pageHits[pageIndex][hitIndex]) {
                    allHit = 0;
                    break;
                }
            }
            // At most one page completes per call; the break at the end of this block stops the
            // scan. applyHit calls completeGroups again for each page it hits.
            if (allHit != 0) {
                AnimalScene.resume();
                pageStates[pageIndex] = 2;
                updateButton(pages[pageIndex].tag, false);
                byte code = pages[pageIndex].code;
                updateIcon(code, false);
                // The page code indexes the 3-entry groupNames array, so codes must be 0 to 2.
                groupNames[code] = pages[pageIndex].footer;
        
                int other;
                for (other = 0; other < pageCount;++other) {
        
                    // Only locked pages of the completed page's group are considered. A page
                    // without blocks is never unlocked here.
                    if (pages[other].code != code || pageStates[other] != 1) continue;
                    PackedData candidate = pages[other];
                    byte[][] rows = candidate.blocks;
                    if (rows == null)  continue;
        
                    boolean blockGatesSat = false;
                    int row = 0;
                    // Rows are alternatives and the ids within a row must all hold. Each id must
                    // match the headerFlag of a completed page of the same group. An empty row is
                    // satisfied at once.
                    for (row = 0; row < rows.length; row++) {
        
                        boolean rowSatisfied = true;
                        int idIndex = 0;
                        for (idIndex = 0; idIndex < rows[row].length;idIndex++) {
                            byte requiredFlag = rows[row][idIndex];
                            boolean gateFound = false;
        
                            int donePage = 0;
                            for (donePage = 0; donePage < pageCount;
                                 donePage++) {
                                if (pages[donePage].code == code
                                    && pages[donePage].headerFlag == requiredFlag
                                    && pageStates[donePage] == 2) {
                                    gateFound = true;
                                    break;
                                }
                            }
                            if (!gateFound) rowSatisfied = false;
                        }
                        if (rowSatisfied) {blockGatesSat = true;break;}
                    }

                    boolean itemGatesSat = true;
                    byte[] itemIds = candidate.requiredItems;
                    byte[] itemTargets = candidate.requiredCounts;
                    if (itemIds != null && itemTargets != null) {
                        for (int itemIterator = 0; itemIterator < itemIds.length; itemIterator++) {
                            if (AnimalScene.player.itemCounts[itemIds[itemIterator]] < itemTargets[itemIterator]) {
                                itemGatesSat = false;
                                break;
                            }
                        }
                    }

                    boolean statGatesSat = true;
                    byte[] statIds = candidate.requiredStats;
                    byte[] statTargets = candidate.requiredStatValues;
                    if (statIds != null && statTargets != null) {
                        for (int statIterator = 0; statIterator < statIds.length; statIterator++) {
                            if (AnimalScene.player.params[statIds[statIterator]] < statTargets[statIterator]) {
                                statGatesSat = false;
                                break;
                            }
                        }
                    }

                    // requiredMaxStat is the least max stat of the group. A requiredMaxStat of 0
                    // passes whenever that stat is non-negative.
                    boolean maxStatGateSat = AnimalScene.player.getMaxStat(code) >= candidate.requiredMaxStat;
        
                    // On satisfaction, unlock the page and refresh its button and icon.
                    if (blockGatesSat && itemGatesSat && statGatesSat && maxStatGateSat) {
                        pageStates[other] = 0;
                        updateButton(candidate.tag, true);
                        // updateIcon only acts for code 0, and only pages of the current area
                        // refresh it.
                        if (candidate.tag == currentArea) {
                            updateIcon(candidate.code, true);
                        }
                        markFlag(other, 0);
                    }
                }
        
                Player player = AnimalScene.player;
                PackedData page = pages[pageIndex];
                int score = pageScores[pageIndex];
                String rewards = null;
                int lineCount = 0;
        
                // The max-stat reward needs the page score to reach minValue and a nonzero maxValue.
                // Its sign picks text 293 or 294 after text 292.
                if (score >= page.minValue && page.maxValue != 0) {
                    player.changeMaxStat(code, page.maxValue);
                    String line = GameCanvas.getText(292);
                    if (page.maxValue > 0)
                        line = line + GameCanvas.getText(293);
                    else
                        line = line + GameCanvas.getText(294);
                    rewards = line;
                    ++lineCount;
                }
                if (page.secondKeys != null) {
                    int itemIndex = 0;
                    for (itemIndex = 0; itemIndex < page.secondKeys.length;itemIndex++) {
                        // thirdKeys holds the score each reward item needs, parallel to
                        // secondKeys. Each item is added once.
                        if (score >= page.thirdKeys[itemIndex]) {
                            player.addItem(page.secondKeys[itemIndex]);
                            String itemPrefix;
                            if (lineCount > 0)
                                itemPrefix = rewards + "\n";
                            else
                                itemPrefix = "";
                            rewards = itemPrefix;
                            itemPrefix = rewards
                                       + ItemTable.getName(page.secondKeys[itemIndex]);
                            itemPrefix = itemPrefix + "+1";
                            rewards = itemPrefix;
                            ++lineCount;
                        }
                    }
                }
                if (page.firstKeys != null) {
                    // Six buckets, so firstKeys values must be 0 to 5. Entries of the same stat
                    // are summed into one line. Example: +3 and -1 on stat 2 give "+2", and a net
                    // 0 shows nothing, though changeStat still runs for each entry.
                    int[] statTotals = new int[6];
                    int rewardIndex = 0;
                    for (rewardIndex = 0; rewardIndex < page.firstKeys.length;rewardIndex++) {
                        if (score >= page.firstWeights[rewardIndex]) {
                            byte stat = page.firstKeys[rewardIndex];
                            byte delta = page.secondAxis[rewardIndex];
                            player.changeStat(stat, delta, false);
                            statTotals[page.firstKeys[rewardIndex]] += page.secondAxis[rewardIndex];
                        }
                    }
                    int statIndex = 0;
                    for (statIndex = 0; statIndex < statTotals.length; statIndex++) {
                        if (statTotals[statIndex] == 0) continue;
                        // Negative totals carry their own minus sign, so only "+" is added.
                        String sign = statTotals[statIndex] > 0 ? "+" : "";
                        String footerPrefix;
                        // Lines are joined with "\n", and only after the first one.
                        if (lineCount > 0)
                            footerPrefix = rewards + "\n";
                        else
                            footerPrefix = "";
                        rewards = footerPrefix;
        
                        rewards = rewards + GameCanvas.getText(85 + statIndex);
        
                        rewards = rewards + sign;
                        rewards = rewards + statTotals[statIndex];
                        ++lineCount;
                    }
                }
                if (rewards != null) AnimalScene.showMessage(rewards);
                // The state rules run before findAvailable, so the next-page announcement reflects
                // pages they open or close.
                setGroupStates(pageIndex, code);
            
                int nextPage = findAvailable(code);
                if (AnimalScene.seqMode[code]) {
                    if (nextPage != -1) {
                        String nextPageStr = GameCanvas.getText(328);
                        nextPageStr = nextPageStr
                                       + pages[nextPage].label;
                        AnimalScene.showMessage(nextPageStr);
                    } else {
                        String groupDoneStr = GameCanvas.getText(266);
                        groupDoneStr = groupDoneStr + " ";
                        groupDoneStr = groupDoneStr + GameCanvas.getText(267 + chapter);
                        AnimalScene.showMessage(groupDoneStr);
                    }
                }
                if (AnimalScene.player.params[0] <= 0) {
                    AnimalScene.addLocalizedEntry(181);
                }
                // A final page ends the chapter through beginGame(STATE_CHAPTER) after the rewards
                // and messages above.
                if (pages[pageIndex].isFinal) {
                    AnimalScene.chapterDone[0] = true;
                    AnimalScene.beginGame(AnimalScene.STATE_CHAPTER);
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
                int closingPage = 4;
                switch (groupIter) {
                    case 0:
                        closingPage = 4;
                        break;
                    case 1:
                        closingPage = 9;
                        break;
                    case 2:
                        closingPage = 14;
                        break;
                    default:
                        break;
                }
                AnimalScene.closingPageDone = pageStates[closingPage] == 2;
                AnimalScene.nextState = AnimalScene.STATE_CHAPTER;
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
        if (currentArea != tag) {
            switch (currentArea) {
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
    // setGroupStates(pageIndex, group)
    //
    // Applies the state rules of page `pageIndex` whose kind matches the kind
    // of the page's last choice (or is -1): each rule sets the state of the
    // pages of group `group` with the rule's header flag.
    // ----------------------------------------------------------------
    private static void setGroupStates(int pageIndex, int group) {
        // A page with no choice made keeps kind 0 and matches kind-0 rules.
        int kind = pageKinds[pageIndex];
        PackedData page = pages[pageIndex];
        // firstWeights, secondWeights and thirdWeights are parallel: new state, target header
        // flag, and required kind. A later rule overrides an earlier one for the same page.
        if (page.firstWeights == null) { return; }
        for (int rule = 0; rule < page.firstWeights.length;rule++) {
            byte newState = page.firstWeights[rule];
            byte targetFlag = page.secondWeights[rule];
            byte requiredKind = page.thirdWeights[rule];
            // A rule may set any state, including 3, which counts as done for the group checks.
            if (requiredKind == kind || requiredKind == -1) {
                int target = 0;
                for (target = 0; target < pages.length;target++) {
                    if (pages[target].code == group
                     && targetFlag == pages[target].headerFlag)
                        pageStates[target] = newState;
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

    public static int[] pagesInGroup(int group) {
        int[] tmp = new int[20];
        int idx = 0;
        int pageIndex;
        for (pageIndex = 0; pageIndex < pages.length;
                ++pageIndex) {
            // Indices come in ascending page order. The result is null when the group has no
            // pages.
            if (pages[pageIndex].code == group)  tmp[idx++] = pageIndex;
        }
        if (idx > 0) {
            int[] result = new int[idx];
            int i = 0;
            for (i = 0; i < idx;
                    i++) {
                result[i] = tmp[i];
            }
            return result;
        }
        return null;
    }

    public static String getPageTitle(int pageIndex)  { return pages[pageIndex].title;  }

    // describePage: builds the requirement caption of a page.
    //   - "?????" when the page has no level, item or stat requirement;
    //   - otherwise text 289, then the level requirement, then
    //     "{item name}{count}{text 291} " per item and
    //     "{stat name}{value} " per stat.
    public static String describePage(int pageIndex) {
        PackedData page = pages[pageIndex];
        String out = "?????";
        // Any nonzero requiredMaxStat triggers the caption, but only a positive one is printed.
        if (page.requiredMaxStat != 0 || page.requiredItems != null
                || page.requiredStats != null) {
            out = GameCanvas.getText(289);
            if (page.requiredMaxStat > 0) {
                String tmp = out;
                tmp = tmp + GameCanvas.getText(292);
                tmp = tmp + page.requiredMaxStat;
                out = tmp + " ";
            }
            if (page.requiredItems != null) {
                out = out + GameCanvas.getText(290);
                int itemIndex = 0;
                for (itemIndex = 0; itemIndex < page.requiredItems.length;itemIndex++) {
                    String tmp = out;
                    tmp = tmp + ItemTable.getName(page.requiredItems[itemIndex]);
                    tmp = tmp + page.requiredCounts[itemIndex];
                    tmp = tmp + GameCanvas.getText(291);
                    out = tmp + " ";
                }
            }
            if (page.requiredStats != null) {
                int statIndex = 0;
                for (statIndex = 0; statIndex < page.requiredStats.length;statIndex++) {
                    String tmp = out;
                    tmp = tmp + GameCanvas.getText(85 + page.requiredStats[statIndex]);
                    tmp = tmp + page.requiredStatValues[statIndex];
                    out = tmp + " ";
                }
            }
        }
        return out;
    }

    public static String getPageLabel(int pageIndex) { return pages[pageIndex].label; }


    // ----------------------------------------------------------
    // hasPageOf — whether an unlocked group-0 page carries this tag
    // ----------------------------------------------------------
    //
    // The current area's own tag never counts.
    public static boolean hasPageOf(int tag) {
        int idx = 0;
        for (idx = 0; idx < pageStates.length;idx++) {
            if (((pageStates[idx] == 0) && (pages[idx].tag == tag))
             && ((pages[idx].code == 0))
             && tag != GameState.currentArea) {
                return true;
            }
        }
        return false;
    }

    /**
     * Highest level among unlocked pages. The result is 0 when none is positive.
     */
    private static byte getMaxLevel() {
        int idx = 0;
        byte highest = 0;
        for (idx = 0; idx < pageStates.length;++idx) {
            if ((pageStates[idx] == 0) && (pages[idx].level > highest)) {
                highest = pages[idx].level;
            }
        }
        return highest;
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
        int capacity = 80;
        byte[] tmp         = new byte[capacity];
        byte[] dedupe      = new byte[capacity];
        int pending    = 0;
        int pageIterator;
        for (pageIterator = 0; pageIterator < pages.length;
                ++pageIterator) {
            if (pageStates[pageIterator] != 0) continue;
            PackedData page = pages[pageIterator];
            byte[] flags = null;
            int count = 0;
            int groupIndex = 0;
            for (groupIndex = 0; groupIndex < page.groups.length;
                    groupIndex++) {
                if (page.groups[groupIndex].level == code) count++;
            }
            if (count > 0) {
                flags = new byte[count];
                int outIterator = 0;
                for (groupIndex = 0; groupIndex < page.groups.length;
                        groupIndex++) {
                    if (page.groups[groupIndex].level == code) {
                        flags[outIterator++] = page.groups[groupIndex].flags;
                    }
                }
            }
            if (flags != null) {
                System.arraycopy(flags, 0, tmp, pending, flags.length);
                pending += flags.length;
            }
        }
        // One slot is kept for this -1 terminator, so unlocked pages may give at most 79 flags in
        // total.
        tmp[pending] = -1;
        int distinct = 0;
        int flagIndex;
        // Dedupe keeps first-seen order. Example: flags 2,1,2,3 give 2,1,3.
        for (flagIndex = 0; flagIndex < pending;flagIndex++) {
            boolean alreadyOut = false;
            int seenIndex = 0;
            for (seenIndex = 0; seenIndex < distinct;seenIndex++) {
                if (dedupe[seenIndex] == tmp[flagIndex]) {alreadyOut = true;break;}
            }
            if (!alreadyOut) dedupe[distinct++] = tmp[flagIndex];
        }
        if (distinct > 0) {
            result = new byte[distinct];
            int outIterator = 0;
            for (outIterator = 0; outIterator < distinct;outIterator++) {
                result[outIterator] = dedupe[outIterator];
            }
            return result;
        }
        return null;
    }

    // ----------------------------------------------------------
    // collectFlagged — slots of the unlocked hasBeta pages of area `area`
    // ----------------------------------------------------------
    //
    // Only pages without a pair index count. Returns null when none qualify.
    public static byte[] collectFlagged(int area) {
        byte[] result      = null;
        // At most 10 pages can qualify.
        byte[] tmp         = new byte[10];
        int count   = 0;
        int idx        = 0;
        for (idx = 0; idx < pages.length;++idx) {
            if ((pageStates[idx] == 0) && (pages[idx].hasBeta)) {
                byte flag = pages[idx].codeFor(area);
                if (flag != -1 && pages[idx].pairIndex == -1) {
                    tmp[count++] = flag;
                }
            }
        }
        if (count > 0) {
            result = new byte[count];
            int outIdx = 0;
            for (outIdx = 0; outIdx < count;outIdx++) {
                result[outIdx] = tmp[outIdx];
            }
        }
        return result;
    }

    // ----------------------------------------------------------
    // activeFlags — which of the three slots of area `area` hold an unlocked
    // page with a pair index
    // ----------------------------------------------------------
    //
    // When no slot qualifies, the music player is stopped and released.
    public static boolean[] activeFlags(int area) {
        boolean[] result = new boolean[3];
        boolean anyActive  = false;
        int idx        = 0;
        for (idx = 0; idx < pages.length;++idx) {
            if (pageStates[idx] != 0) continue;
            byte flag = pages[idx].codeFor(area);
            if (flag == -1) continue;
            if (pages[idx].pairIndex == -1) continue;
            anyActive = true;
            // codeFor results are used as indices here, so they must be 0 to 2.
            result[flag] = true;
        }
        // The player is released only when no slot qualifies. It must be set again before a later
        // call can stop it.
        if (!anyActive && musicPlayer != null) {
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
            AnimalScene.player.setFlag(8, true);
            if (message != null) {
                AnimalScene.player.setFlag(8, false);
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
            AnimalScene.player.setFlag(8, false);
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
                        // targetGroups is indexed by targetType, so types 1 to 8 are valid.
                        Sprite2 hs = Sprite2.findFirst(targetGroups[currentDialog.targetType],
                                currentDialog.targetId);
                        AnimalScene.setTargetActor(hs, 3000);
                        if (currentDialog.bindFocus) {
                            if (hs != null) focusedSprite=hs;
                        }
                        // Type 1 clears the focused sprite even if bindFocus has just set it.
                        if (currentDialog.targetType == 1) {
                            focusedSprite = null;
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
                       if (pages[activeIndex].hasLargeGroup() && AnimalScene.player.useItem(18)) {
                            PackedData page = pages[activeIndex];
                            Entry picked = null;
                            int section = 0;
                            for(section=0;section < page.sections.length;section++) {
                                Entry[] tables;
                                // Item 18 is already spent by this point. The replacement comes
                                // from the first kind-0 section holding at least 20 entries.
                                if(page.sections[section].flags == 0 && (tables = page.sections[section].tables).length >= 20) {
                                    picked = tables[GameCanvas.randomRange(10, tables.length)];
                                    break;
                                }
                            }
                              Entry added = new Entry(); 
                              int count = picked.choices.length;
                              added.id=currentLevel.id;
                              added.prompt=picked.prompt;
                              added.statDeltas = new byte[count];
                              added.nextIndices = new byte[count];
                              added.nextPhases = new byte[count];
                              added.scores = new byte[count];
                              added.kinds = new byte[count];
                              added.choices = new String[count];
                              // The new entry takes its texts, scores, deltas and kinds from the
                              // picked entry. Every choice is routed to the current entry's first
                              // next phase and index.
                              for(int i=0;i<count;i++) {
                                  added.statDeltas[i]=picked.statDeltas[i];
                                  added.nextIndices[i]=currentLevel.nextIndices[0];
                                  added.nextPhases[i]=currentLevel.nextPhases[0];
                                  added.scores[i]=picked.scores[i];
                                  added.kinds[i]=picked.kinds[i];
                                  added.choices[i]=picked.choices[i];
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
                        if (currentLevel.choices.length >= 2 && AnimalScene.player.useItem(16)
                                && (n = currentLevel.choices.length) >= 2) {
                        int weakest = 0;
                        int lowestScore = 999;
                        int lowestDelta = 999;
                        int i = 0;
                        // The last comparison to move weakest wins. Lowest-delta checks run after
                        // lowest-score checks, so the delta can override the score. Example:
                        // scores {1,5,3} and deltas {0,-2,4} remove choice 1.
                        for (i = 0; i < currentLevel.scores.length; ++i) { 
                            if (currentLevel.scores[i] < lowestScore) {
                                lowestScore = currentLevel.scores[i];
                                weakest = i;
                            }
                            if (currentLevel.statDeltas[i] < lowestDelta) {
                                lowestDelta = currentLevel.statDeltas[i]; 
                                weakest = i;
                            }
                        }
                        int kept = n-1;
                        Entry reduced = new Entry();
                        reduced.id = currentLevel.id;
                        reduced.prompt = currentLevel.prompt;
                        reduced.statDeltas = new byte[kept];
                        reduced.nextIndices = new byte[kept];
                        reduced.nextPhases = new byte[kept];
                        reduced.scores = new byte[kept];
                        reduced.kinds = new byte[kept];
                        reduced.choices = new String[kept];
                        int next = 0;
                        for (int j=0;j < n;j++) {
                            if(j == weakest)continue;{
                                reduced.statDeltas[next]=currentLevel.statDeltas[j];
                                 reduced.nextIndices[next]=currentLevel.nextIndices[j];
                                 reduced.nextPhases[next]=currentLevel.nextPhases[j];
                                 reduced.scores[next]=currentLevel.scores[j];
                                 reduced.kinds[next]=currentLevel.kinds[j];
                                 reduced.choices[next]=currentLevel.choices[j];
                                 next++;
                            }
                        }
                        levels[phaseIndex]=reduced;
                        elapsed=0;
                         cursor = 0;
                        }
                        break;
                        }
                        
                    case 13: // pause the timer (item 17)
                        // Item 17 is consumed only when the timer is not already paused. The pause
                        // lasts until a choice is taken.
                        if (!isSkipping && AnimalScene.player.useItem(17) && !isSkipping) isSkipping=true;
                        break;
                        
                    case 15: // move the cursor to the best choice (item 19)
                        if(AnimalScene.player.useItem(19)) {
                        int best = 0;
                        int i=0;
                        int bestScore  = -999;
                        int bestDelta = -999;
                        // As with removal, the stat delta is checked second and can override the
                        // score. Example: scores {4,1} and deltas {0,3} move the cursor to choice
                        // 1.
                        for (i = 0; i < currentLevel.scores.length; ++i) { 
                            if (currentLevel.scores[i] > bestScore) {
                                bestScore = currentLevel.scores[i];
                                best = i;
                            }
                            if (currentLevel.statDeltas[i] > bestDelta) {
                                bestDelta = currentLevel.statDeltas[i]; 
                                best = i;
                            }
                        }
                        cursor = best;
                        }
                       break;

                    default:
                        break;
                    }

                    if (!isSkipping) elapsed+=GameCanvas.frameTime;
                    int choiceCount  = currentLevel.choices.length;
                    // A choice is taken when key 5 or 11 is pressed or the 5000 ms timer has run
                    // out. Until then, keys 1/8 and 2/14 move the cursor with wrap-around.
                    if (!GameCanvas.isKeyPressed(5) && !GameCanvas.isKeyPressed(11) && elapsed < 5000) {
                        if (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(8)) {
                            // Adding choiceCount keeps the value non-negative. Example: with 3 choices,
                            // moving up from 0 gives (3+0-1)%3 = 2.
                            cursor = (choiceCount + cursor - 1) % choiceCount;
                        } else if (GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(14)) {
                            cursor = (cursor + 1) % choiceCount;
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
                            AnimalScene.player.changeMaxStat(currentSlot,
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
                            if (AnimalScene.player.params[4] >= 1500) {
                                AnimalScene.player.changeStat(4,-1500,false);//Coin
                                pageScores[menuIndex] = 0;
                                startLevel(currentArea,currentSlot);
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
        if (!isActive) {
            if (message != null) {
                drawText(g, 1, 0, message);
            }
        } else {
            switch (phase) {
            default:
                break;
    
            case PHASE_TEXT:
               currentDialog = dialogs[phaseIndex];
                String line = AnimalScene.stripPrefix(currentDialog.getLine());
                int[] position = AnimalScene.parseIntArray(currentDialog.getLine());
                line = AnimalScene.parseUnlockTag(line);
                
                drawText(g, currentDialog.getSide(),
                        currentDialog.labels[currentDialog.frameIndex].param,
                        line);
    
                if (position != null) {
                    // The position array is x, y, width, height, and the pointer is centred in it.
                    // Example: {10,20,40,30} gives 30,35.
                    AnimalScene.pointer.setPosition(position[0] + position[2] / 2,
                            position[1] + position[3] / 2);
                    AnimalScene.pointer.tick();
                    AnimalScene.pointer.draw();
                }
                break;
                
            case PHASE_OPTION:
                GameCanvas.setFillColor(0x78000000);
                GameCanvas.fillAlphaRect(g, 0, 0, 240, 320);
                TextRenderer banner = AnimalScene.sheets[9];
                TextRenderer font =  AnimalScene.font;
                currentLevel = levels[phaseIndex];
                String prompt = currentLevel.prompt;
                String[] choices = currentLevel.choices;
                int frame = 0;
                // Banner frame 14 is used for more than two choices, 15 otherwise. Its first four
                // rects hold the item buttons and the choices use rects 4 and up.
                if (choices.length > 2) frame = 14;
                else frame = 15;
                banner.drawFrame(g, frame,0,0,0,0);
                AnimalScene.initHitAreas(banner,frame, new int[] {49,51,55,57} );
                int[][] buttonRects = new int[4][];
                    for (int button = 0; button < 4;button++) {
                        buttonRects[button] = new int[4];
                        banner.getFrameRect(frame, 0, button, buttonRects[button], 0, true);
                    }
                
                // Item counts next to the four item buttons.
                TextRenderer icons = AnimalScene.sheets[20];
                font.setStyle(0);
                icons.drawFrame(GameCanvas.graphics, 16, 0, buttonRects[0][0]+18+8, buttonRects[0][1]+6+8, 0);
                font.drawString(GameCanvas.graphics, ("x"+(AnimalScene.player.itemCounts[16])),
                         buttonRects[0][0]+18+16,buttonRects[0][1]+6,20,true);
        
                icons.drawFrame(GameCanvas.graphics, 18, 0, buttonRects[1][0]+18+8, buttonRects[1][1]+6+8, 0);
                font.drawString(GameCanvas.graphics, ("x"+(AnimalScene.player.itemCounts[18])),
                      buttonRects[1][0]+18+16,buttonRects[1][1]+6,20,true);
        
                icons.drawFrame(GameCanvas.graphics, 17, 0, buttonRects[2][0]+18+8, buttonRects[2][1]+6+8, 0);
                font.drawString(GameCanvas.graphics, ("x"+(AnimalScene.player.itemCounts[17])),
                      buttonRects[2][0]+18+16,buttonRects[2][1]+6,20,true);
                
                icons.drawFrame(GameCanvas.graphics, 19, 0, buttonRects[3][0]+18+8, buttonRects[3][1]+6+8, 0);
                font.drawString(GameCanvas.graphics, ("x"+(AnimalScene.player.itemCounts[19])),
                      buttonRects[3][0]+18+16,buttonRects[3][1]+6,20,true);
                
                font.setStyle(0);
                font.drawWrapped(g, AnimalScene.font.wrap(prompt, 200), 20, 47, 6);
                for (int idx = 0; idx < choices.length; idx++) {
                    int[] choiceRect = new int[4];
                    int barWidth = 0;
                    banner.getFrameRect(frame,0, idx + 4, choiceRect,0, true);
                    if (idx == cursor) {
                        // Highlight with a bar that fills as the timer runs.
                        barWidth = ((choiceRect[2] - 4) * elapsed) / 5000;
                        GameCanvas.graphics.setColor(0xFFFF00);
                        GameCanvas.graphics.drawRect(choiceRect[0], choiceRect[1], choiceRect[2],
                                choiceRect[3]);
                        GameCanvas.graphics.fillRect(choiceRect[0] + 2, choiceRect[1] + 2,barWidth,choiceRect[3]-4);
                    }
                    if (elapsed >= 5000)   font.setStyle(0);
                    font.drawWrapped(g, AnimalScene.font.wrap(choices[idx], choiceRect[2] - 10),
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
    // startLevel — start the dialog of slot `slot` in area `area`
    // ----------------------------------------------------------
    //
    // Takes the first unlocked page whose slot for the area matches and
    // plays the first section after the already hit ones (section 0 if none
    // is hit). If that section has no dialog, the group's name is shown
    // instead.
    public static void startLevel(int area, int slot) {
        int i;
        currentSlot = slot;
        phase        = PHASE_TEXT;
        phaseIndex = 0;
        menuIndex      = -1;
        subIndex      = -1;

        for (i = 0; i < pages.length; ++i) {
            if (pageStates[i] != 0 || pages[i].codeFor(area) != slot) continue;
            {
                activeIndex = i;
                PackedData page=pages[i];
                boolean[] hits = pageHits[activeIndex];
                Animation[] sectionDialogs = null;
                
                // The section to play is section 0 until it is hit. After that it is the first
                // kind-0 section, from index 1 up, that is not hit while the one before it is. The
                // same search runs three times below, for dialogs, entries and subIndex, and all
                // three must pick the same section. At least one section is required.
                if (hits[0]) {
                    for (int section = 1;
                            section < page.sections.length;
                            section++) {
                        if (page.sections[section].flags == 0
                                && !hits[section]
                                && hits[section - 1]) {sectionDialogs = page.sections[section].dialogs;break;}
                    }
                 }else sectionDialogs = page.sections[0].dialogs;
                dialogs = sectionDialogs;
                
                Entry[] sectionEntries = null;
                
                if (hits[0]) {
                    for (int section = 1;
                            section < page.sections.length;
                            section++) {
                        if (page.sections[section].flags == 0
                                && !hits[section]
                                && hits[section - 1]) {sectionEntries = PackedData.shuffleAndSplit(page.sections[section].tables);break;}
                    }
                 }else sectionEntries = PackedData.shuffleAndSplit(page.sections[0].tables);
                
                levels = sectionEntries;
                
                if (dialogs != null) {
                    menuIndex = i;
                    int nextSection;
                    if (hits[0]) {
                        nextSection = -1;
                        for (int section = 1;
                                section < page.sections.length;
                                section++) {
                            if (page.sections[section].flags == 0
                                    && !hits[section]
                                    && hits[section - 1]) {nextSection = section;break;}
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
        byte slot = -1;
        for (int i = 0; i < pages.length; ++i) {
            if (pageStates[i] == 0 && currentArea == pages[i].tag && pages[i].autoStart && !pageHits[i][0]) {
                // The page code is passed as the slot, and startLevel matches it against codeFor
                // of the current area.
                slot = pages[i].code;
                break;
            }
        }
        // An auto-start page is started only when no dialog runs and its first section is not yet
        // hit.
        if (slot != -1 && !isActive) {
            startLevel(GameState.currentArea, slot);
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
        readyFlags=activeFlags(currentArea);
        rightPanel = null;
        leftPanel = null;
        isBusy=false;
    }

    // Sets the first trigger of the given section as a tile flag and shows
    // its toggle sprite (Sprite2 group 61) with its icon, if any.
    private static void markFlag(int pageIndex, int sectionIndex) {
        PackedData page = pages[pageIndex];
        // An index past the last section, or a section without triggers, yields -1, and nothing is
        // flagged.
        byte trigger = sectionIndex < page.sections.length && page.sections[sectionIndex].triggers != null
                ? page.sections[sectionIndex].triggers[0] : (byte) -1;
        if (trigger != -1) {
            tileFlags[trigger] = true;
            Sprite2 toggle;
            if ((toggle = Sprite2.findFirst(61, trigger)) != null) {
                toggle.setParam(1, 1);
                int icon;
                // iconByGroup is indexed by trigger id here. Any trigger that has a group-61
                // toggle sprite must be below 10.
                if ((icon=iconByGroup[trigger])!=-1){
                    toggle.setIconSheet(AnimalScene.sheets[10]);
                    toggle.loopIcon(icon, -1);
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

    private static void drawText(Graphics g, int side, int offset, String msg) {
        // When the message names a CG that loads, the dialog finishes and nothing is drawn.
        if (AnimalScene.loadCgByName(msg)) {
            finishDialog();
            return;
        }
        int darkMode = 0;
        // Side 2 with offset 5 blacks out the whole 240x320 screen. It also skips the text box and
        // draws the text higher, at y 128 instead of 255.
        if (side == 2&& offset == 5) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
        if (side == 2&& offset == 5 ) darkMode=1;
        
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
            int rightFrame = AnimalScene.frameOffsets[currentSlot] + offset;
            int leftFrame = AnimalScene.player.params[5] * 14 + 8+offset;
                if (rightPanel == null && side == 1) {
                    rightPanel = new Sprite(AnimalScene.sheets[AnimalScene.panelSheets[currentSlot]], 240, 235);
                    rightPanel.setFrame(rightFrame);
                }
                if (leftPanel == null && side == 0) {
                    leftPanel = new Sprite(AnimalScene.sheets[14], 0, 235);
                    leftPanel.setFrame(leftFrame);
                }
                // Panels are hidden while the current actor animates, but the text box is still
                // drawn.
                boolean actorBusy = AnimalScene.currentActor != null && AnimalScene.currentActor.isAnimating();
                if (side ==1) {
                    if (!actorBusy) rightPanel.draw();
                    title = GameCanvas.getText(1+currentSlot);
                    
                }
                else if (side ==0) { 
                    if (!actorBusy) leftPanel.draw();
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
                
                int textY = 255;
                if (darkMode == 1) textY=128;
                AnimalScene.font.setStyle(0);
                AnimalScene.font.drawWrapped(g, AnimalScene.font.wrap(msg, 230), 3,textY, 20);
                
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
