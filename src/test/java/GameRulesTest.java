/*
 * Checks round rules on a game that start brings to the first question in mode 0: the sound
 * question answered No, splash and intro passed, the game screen opened and a round begun. answer
 * picks an item of the answer menu by DOWN presses, confirms it with the left soft key, then waits
 * with ready. The board test compares the board with the table in data/people.tsv.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The round's rules that DCAnswer rests on, and the board that it reads. */
public class GameRulesTest
{
    private GameDriver play;

    @Before
    public void start()
    {
        GameDriver.clearRecords();
        play = GameDriver.start(null);
        play.until(7).press(-2).press(-5).until(28).press(-5).until(29).press(-5).until(0);
        play.press(-5).until(36).ready().press(-6).ready();
    }

    /** gives the answer at position item of the answer menu */
    private void answer(int item)
    {
        for(int idx = 0; idx < item; idx++)
            play.press(-2);
        play.press(-6);
        play.ready();
    }

    @Test
    public void tenAnswersOfDontKnowEndTheRound()
    {
        // Item 5 is Don't know; the tenth one ends the round in mode 7, and state[0][0] stays 0.
        for(int turn = 0; turn < 10; turn++)
        {
            assertEquals(0, play.mode());
            answer(5);
        }
        assertEquals(7, play.mode());
        assertTrue(play.gameText(), play.gameText().startsWith("Too many answers of Don't know"));
        assertEquals("a round given up is not counted", 0, ((int[])play.state()[0])[0]);
    }

    @Test
    public void offersComeOnTurnTwentyAtLatestAndTheRoundIsLostAfterTurnThirty()
    {
        boolean offered = false;
        // Answers Yes (item 0) to each question and item 2 to each offer. Any question after turn
        // 20 must follow an offer, and the game loses in mode 3 with the turn counter board[8][2]
        // at 31.
        for(int turn = 0; turn < 100 && play.mode() == 0; turn++)
        {
            Object board[] = play.board();
            if(DCAnswer.getBoardState(board) == 2)
            {
                offered = true;
                assertTrue(play.gameText().indexOf("Is it " + DCAnswer.getPersonName(board, ((int[])board[8])[6]) + "?") > 0);
                answer(2);
            } else
            {
                assertTrue(((int[])board[8])[2] <= 20 || offered);
                answer(0);
            }
        }
        assertTrue(offered);
        assertEquals(3, play.mode());
        assertTrue(play.gameText(), play.gameText().startsWith("You win!"));
        assertEquals(31, ((int[])play.board()[8])[2]);
    }

    @Test
    public void boardHoldsEveryAnswerOfItsReadableTable() throws Exception
    {
        Object board[] = play.board();
        BufferedReader in = new BufferedReader(new FileReader("data/people.tsv"));
        Vector cells = new Vector();
        int person = 0;
        for(String line; (line = in.readLine()) != null;)
        {
            String parts[] = line.split("\t");
            // C and Q lines give cell texts in order; each P line gives a name, the 1-based place
            // of its Y among the first four cells, then the rest of its answers.
            if(parts[0].equals("C") || parts[0].equals("Q"))
                cells.addElement(parts[1]);
            if(!parts[0].equals("P"))
                continue;
            assertEquals(parts[1], DCAnswer.getPersonName(board, person));
            // For place 2 this builds NYNN followed by parts[3]; the letters n, y, N, Y map to 0
            // to 3, the values getAnswer returns.
            String answers = "NNNN".substring(0, Integer.parseInt(parts[2]) - 1) + "Y" + "NNNN".substring(Integer.parseInt(parts[2])) + parts[3];
            for(int cell = 0; cell < answers.length(); cell++)
                assertEquals(parts[1] + " " + cell, "nyNY".indexOf(answers.charAt(cell)), DCAnswer.getAnswer(board, cell, person));
            person++;
        }
        in.close();
        // board[6] holds the cell count at index 0 and the person count at index 1.
        assertEquals(person, ((short[])board[6])[1]);
        assertEquals(cells.size(), ((short[])board[6])[0]);
        for(int cell = 0; cell < cells.size(); cell++)
            assertEquals(cells.elementAt(cell), DCAnswer.getQuestionText(board, cell));
        assertTrue("board texts go through the code-page map", ((boolean[])board[7])[0]);
        assertEquals("\u03b1\u20ac b", DCAnswer.mapCodePage("\u00e1\u0080\u0081 b"));
    }
}
