/*
 * Drives whole jobs of the game through GameDriver, as a user would press keys. Each test starts
 * with the records cleared and a fresh game, then presses keys and runs frames, using until to
 * wait for a screen number and ready to wait until the round takes keys again. Results are read
 * back from the game's private fields and from Platform's soft-key table, so the indexes into
 * state and board follow the layout DCAnswer keeps. The helpers toMainMenu, choose and playRound
 * all work on the shared play field, and some tests call start again to play a second game on the
 * same emulator.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** One test a job of the game, each played through DCAnswer as a user presses keys. */
public class GameJobsTest
{
    /**
     * Replaced before each test and by tests that restart, so the helpers act on the newest game.
     */
    private GameDriver play;

    @Before
    public void start()
    {
        // Clearing first keeps progress saved by an earlier test out of the first screens and the
        // statistics; the null label removes the service setting.
        GameDriver.clearRecords();
        play = GameDriver.start(null);
    }

    /** from the start to the main menu, sound off */
    private GameDriver toMainMenu()
    {
        // Screen 7 asks about sound: DOWN then FIRE answers no, as the sound test confirms. FIRE
        // then passes screens 28 and 29 on the way to the main menu, screen 0.
        play.until(7).press(GameDriver.DOWN).press(GameDriver.FIRE).until(28);
        return play.press(GameDriver.FIRE).until(29).press(GameDriver.FIRE).until(0);
    }

    /** focuses item of the current menu by moving down from the top, then chooses it */
    private GameDriver choose(int item)
    {
        // Steps toward item from whichever side the focus is on, and the menu skips hidden and
        // text items by itself; item must be one the menu can focus, because the loop has no
        // bound.
        while(play.menu().getFocus() != item)
            play.press(play.menu().getFocus() < item ? GameDriver.DOWN : GameDriver.UP);
        assertEquals(item, play.menu().getFocus());
        return play.press(GameDriver.FIRE);
    }

    @Test
    public void startupFillsTheLoadingBarThenShowsTheFirstScreen()
    {
        // The bar fills with black (0) over white from the left: after two 40 ms frames it reaches
        // x 40 but not 70 on row 64, and three more frames carry it past 70 but not 90.
        play.frames(2);
        assertEquals(0, play.pixel(40, 64));
        assertEquals(0xffffff, play.pixel(70, 64));
        play.frames(3);
        assertEquals(0, play.pixel(70, 64));
        assertEquals(0xffffff, play.pixel(90, 64));
        // On the first screen, command 0 stands on the left soft key (side 0).
        play.until(7);
        assertEquals(0xffffff, play.pixel(2, 60));
        assertEquals(0, Platform.getSoftKeySide(0));
    }

    @Test
    public void soundQuestionSetsSoundAndMenuMusicPlays()
    {
        // FIRE on the sound question turns sound on, and reaching the main menu starts music
        // 65541; after the restart with sound off, no music is current, which shows as -1.
        play.until(7).press(GameDriver.FIRE).until(28);
        assertTrue(DCAnswer.soundEnabled);
        play.press(GameDriver.FIRE).until(29).press(GameDriver.FIRE).until(0);
        assertEquals(65541, DCAnswer.currentMusic);

        // Calling start directly clears the records and begins a second game inside the same test.
        start();
        toMainMenu();
        assertFalse(DCAnswer.soundEnabled);
        assertEquals(-1, DCAnswer.currentMusic);
    }

    @Test
    public void splashAndIntroRunOnTheirTimersOrSkipWithFire()
    {
        // state[15] is set once screen 28 is reached. Seventy frames (2.8 s of game time) leave
        // that screen still showing, and until then waits for its timer to bring screen 29, whose
        // text lines sit in state[9].
        play.until(7).press(GameDriver.FIRE).until(28);
        assertNotNull(play.state()[15]);
        play.frames(70);
        assertEquals(28, play.screen());
        play.until(29);
        assertTrue(((String[])play.state()[9])[0].startsWith("Think of a famous"));
        // The character '5' is code 53, which Platform.translateKey gives for FIRE, so it skips
        // the intro; the intro lines are dropped by the time the main menu shows.
        play.press('5').until(0);
        assertNull(play.state()[9]);
    }

    @Test
    public void menusMoveFocusChooseAndComeBackToTheSavedFocus()
    {
        // Focus starts on item 1 because item 0 is hidden without the service.
        toMainMenu();
        assertEquals(1, play.menu().getFocus());
        // the back command with nothing behind the main menu stays there, and later moves still work
        play.game.keyEvent(5, 3);
        play.frame(40);
        assertEquals(0, play.screen());
        play.press(GameDriver.DOWN);
        assertEquals("hidden item 2 is skipped", 3, play.menu().getFocus());
        // Item 4 opens screen 4, whose back command 5 stands on the right soft key; pressing that
        // key returns to the main menu with the saved focus of 4.
        choose(4).until(4);
        assertEquals(1, Platform.getSoftKeySide(5));
        play.press(GameDriver.RIGHT_SOFT).until(0);
        assertEquals(4, play.menu().getFocus());
        // From 4, the first UP reaches 3 and the second skips hidden 2 to land on 1; the third
        // finds only hidden 0 above and stays.
        play.press(GameDriver.UP).press(GameDriver.UP).press(GameDriver.UP);
        assertEquals("item 0 is hidden without the service", 1, play.menu().getFocus());
    }

    /** answers every question truthfully for person until the round ends; returns the end text */
    static String playRound(GameDriver play, int person)
    {
        // Stops when mode leaves 0 (asking) or after 200 turns. On an offer (board state 2) the
        // reply is Yes only if the offered index board[8][6] is person. Otherwise bit 0 of
        // getAnswer decides, so the values 1 and 3 (y and Y in the table) both give Yes. Reply 1
        // moves one item down before the left soft key confirms.
        for(int turn = 0; turn < 200 && play.ready().mode() == 0; turn++)
        {
            Object board[] = play.board();
            int shown = ((int[])board[8])[6];
            int reply;
            if(DCAnswer.getBoardState(board) == 2)
                reply = shown == person ? 0 : 1;
            else
                reply = (DCAnswer.getAnswer(board, shown, person) & 1) != 0 ? 0 : 1;
            if(reply == 1)
                play.press(GameDriver.DOWN);
            play.press(GameDriver.LEFT_SOFT);
        }
        return play.gameText();
    }

    @Test
    public void aRoundEndsInTheRightGuessForSeveralPeople()
    {
        toMainMenu();
        // Item 1 opens the game screen 36, with command 9 on the right soft key.
        choose(1).until(36);
        assertEquals(1, Platform.getSoftKeySide(9));
        assertTrue(play.gameText().startsWith("Think of a famous person"));
        // Plays persons 0, 5, 10, 15 and 20, five rounds in all, matching the count of 5 in
        // state[0][2]. Each round starts with the left soft key and ends with Got it, after which
        // command 36 on the left soft key starts the next.
        for(int person = 0; person < 24; person += 5)
        {
            play.ready().press(GameDriver.LEFT_SOFT).ready();
            assertEquals(0, play.mode());
            assertTrue(play.gameText().startsWith("Q1: "));
            String end = playRound(play, person);
            assertTrue(end, end.startsWith("Got it"));
            assertEquals(0, Platform.getSoftKeySide(36));
            play.press(GameDriver.LEFT_SOFT);
        }
        assertEquals(5, ((int[])play.state()[0])[2]);

        // a person not in the data: nine answers of Don't know, then No to every question and offer
        play.ready().press(GameDriver.LEFT_SOFT);
        // Five DOWN presses reach Don't know, and one DOWN reaches No. The counter stops at nine,
        // so the tenth Don't know, which would give the round up, is never sent and the game has
        // to lose.
        for(int turn = 0, dontKnow = 0; turn < 100 && play.ready().mode() == 0; turn++)
        {
            boolean offer = DCAnswer.getBoardState(play.board()) == 2;
            for(int down = offer || dontKnow == 9 ? 1 : 5; down > 0; down--)
                play.press(GameDriver.DOWN);
            dontKnow += offer || dontKnow == 9 ? 0 : 1;
            play.press(GameDriver.LEFT_SOFT);
        }
        assertTrue(play.gameText(), play.gameText().startsWith("You win!"));
    }

    @Test
    public void pauseMenuResumesTheRoundAsItWasOrStartsAfresh()
    {
        // The right soft key opens the pause menu (screen 24), and its item 0 returns to the same
        // question with command 0 back on the left soft key.
        toMainMenu();
        choose(1).until(36).ready().press(GameDriver.LEFT_SOFT).ready();
        String question = play.gameText();
        play.press(GameDriver.RIGHT_SOFT).until(24);
        choose(0).until(36);
        assertEquals(question, play.gameText());
        assertEquals(0, Platform.getSoftKeySide(0));

        // hideNotify opens the pause menu by itself; item 3 starts afresh, leaving the round in
        // mode 2.
        play.game.hideNotify();
        play.until(24);
        choose(3).until(36);
        assertEquals(2, ((int[])play.state()[3])[3]);
    }

    @Test
    public void statisticsShowWonPlayedAndAverage()
    {
        toMainMenu();
        choose(1).until(36).ready().press(GameDriver.LEFT_SOFT).ready();
        playRound(play, 3);
        // Read right after the one round, so the average shown must equal it. Item 3 opens screen
        // 37, whose text is read from the private texts of the menu in state[5].
        int turns = ((int[])play.state()[0])[1];
        play.press(GameDriver.RIGHT_SOFT).until(0);
        choose(3).until(37);
        String shown = ((String[])GameDriver.field(play.state()[5], "texts"))[0];
        assertEquals("Rounds won: 1\nRounds played: 1\nAverage questions: " + turns, shown);
        play.press(GameDriver.RIGHT_SOFT).until(0);
        assertEquals(3, play.menu().getFocus());
    }

    @Test
    public void progressIsSavedAfterARoundAndReadAtTheNextStart()
    {
        // After one round, state[0] is saved and the next start reads the same values back by
        // screen 7. Choosing 4 in the options opens screen 5, and its item 0 clears progress, so
        // the third start reads eight zeros.
        toMainMenu();
        choose(1).until(36).ready().press(GameDriver.LEFT_SOFT).ready();
        playRound(play, 7);
        int saved[] = (int[])play.state()[0];
        assertEquals(1, saved[2]);

        play = GameDriver.start(null);
        play.until(7);
        assertArrayEquals(saved, (int[])play.state()[0]);
        assertTrue(((boolean[])play.state()[13])[0]);

        play.press(GameDriver.DOWN).press(GameDriver.FIRE).until(28).press(GameDriver.FIRE).until(29).press(GameDriver.FIRE).until(0);
        choose(4).until(4);
        choose(4).until(5);
        choose(0).until(4);
        play = GameDriver.start(null);
        play.until(7);
        assertArrayEquals(new int[8], (int[])play.state()[0]);
    }

    @Test
    public void soundChoiceInOptionsAndPauseMenuAppliesAtOnce()
    {
        toMainMenu();
        // The sound choice is item 0 of the options and starts at Off (0); RIGHT and LEFT change
        // soundEnabled at once. In the pause menu, FIRE on item 1 steps the choice to 1.
        choose(4).until(4);
        assertEquals(0, play.menu().getValue(0));
        play.press(GameDriver.RIGHT);
        assertTrue(DCAnswer.soundEnabled);
        play.press(GameDriver.LEFT);
        assertFalse(DCAnswer.soundEnabled);
        play.press(GameDriver.RIGHT_SOFT).until(0);
        choose(1).until(36).press(GameDriver.RIGHT_SOFT).until(24);
        play.press(GameDriver.DOWN).press(GameDriver.FIRE);
        assertTrue(DCAnswer.soundEnabled);
        assertEquals(1, play.menu().getValue(1));
    }

    @Test
    public void helpTextWrapsAndScrolls()
    {
        toMainMenu();
        // Item 7 opens help, screen 3, where two DOWN presses scroll the wrapped text; back then
        // returns, and item 8 opens screen 1.
        choose(7).until(3);
        play.press(GameDriver.DOWN).press(GameDriver.DOWN);
        assertTrue((Integer)GameDriver.field(play.menu(), "scroll") > 0);
        play.press(GameDriver.RIGHT_SOFT).until(0);
        choose(8).until(1);
    }

    @Test
    public void exitAsksAndEndsOnYesOrGoesBackOnNo()
    {
        toMainMenu();
        // Item 9 asks on screen 11: item 1 returns to the main menu without the exit flag, while
        // item 0 sets exitRequested.
        choose(9).until(11);
        choose(1).until(0);
        assertFalse(play.game.exitRequested);
        choose(9).until(11);
        choose(0);
        assertTrue(play.game.exitRequested);
    }

    @Test
    public void serviceShowsItsLabelScreensBranchesAndBackEvent()
    {
        // With a label, screen 32 comes first, and the label becomes the text of item 0, which
        // holds the first focus. Item 0 opens screen 34, where FIRE leads to 33, marks state[16]
        // confirmed and returns by itself to the main menu. Help then opens with text 42.
        play = GameDriver.start("Operator");
        play.until(32).until(7);
        play.press(GameDriver.DOWN).press(GameDriver.FIRE).until(28).press(GameDriver.FIRE).until(29).press(GameDriver.FIRE).until(0);
        assertEquals("Operator", ((String[])GameDriver.field(play.menu(), "texts"))[0]);
        assertEquals(0, play.menu().getFocus());
        choose(0).until(34);
        play.press(GameDriver.FIRE).until(33);
        assertTrue(((OperatorService)play.state()[16]).confirmed);
        play.until(0);
        choose(7).until(3);
        assertEquals(Platform.getText(42), ((String[])GameDriver.field(play.menu(), "texts"))[0]);

        play = GameDriver.start("Operator");
        // '1' on screen 32 is the back event: it goes straight to the main menu, leaving menus[7]
        // unbuilt, and '1' on 34 leaves without confirming.
        play.until(32).press('1').until(0);
        assertNull("the back event skips the sound question", ((Menu[])play.field("menus"))[7]);
        choose(0).until(34);
        play.press('1').until(0);
        assertFalse(((OperatorService)play.state()[16]).confirmed);
    }

    @Test
    public void questionWiderThanTheScreenScrollsInTheHeaderLine()
    {
        toMainMenu();
        choose(1).until(36).ready().press(GameDriver.LEFT_SOFT).ready();
        // Only text wider than 126 pixels scrolls. scrollTime is static, so painting at 0 and at
        // 2000 draws header rows 2 to 9 at two offsets, which must differ.
        assertTrue(DCAnswer.textWidth(DCAnswer.titleFont, play.gameText()) > 126);
        int before[] = new int[128 * 8];
        int after[] = new int[128 * 8];
        DCAnswer.scrollTime = 0;
        play.paint();
        play.screen.getRGB(before, 0, 128, 0, 2, 128, 8);
        DCAnswer.scrollTime = 2000;
        play.paint();
        play.screen.getRGB(after, 0, 128, 0, 2, 128, 8);
        assertFalse(java.util.Arrays.equals(before, after));
    }
}
