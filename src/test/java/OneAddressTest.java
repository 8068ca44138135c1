/*
 * Checks the OneAddress interpreter end to end. Each test writes program source to a temporary
 * file, and run starts the interpreter in a fresh JVM and types the file name at its prompt. The
 * test then compares everything printed after the prompt with the expected lines. runProgram
 * handles writing the file, and run handles the launch, the wait and the prompt check, so each
 * test holds only source text and expected output.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each run starts OneAddress in its own JVM, since the machine keeps its state in static fields,
 * and types the file name at its prompt as a user would.
 */
class OneAddressTest {
    /**
     * The prompt ends without a newline, so the program's first output follows it on the same
     * line; run strips exactly this prefix.
     */
    static final String PROMPT = "Enter the program file name: ";

    /**
     * Static, so one directory serves every test in the class; createTempFile gives each file a
     * unique name, so runs never overwrite one another.
     */
    @TempDir
    static Path dir;

    // Returns everything printed after the prompt, standard error included.
    static String run(String fileName) throws Exception {
        // Output goes to a file, so a program that never stops fails at the wait instead of
        // hanging on a read.
        Path printed = Files.createTempFile(dir, "out", ".txt");
        // Launches the same java binary that runs the tests. The relative classpath assumes the
        // working directory is the project root, and merging standard error keeps messages in
        // order with normal output.
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", "target/classes", "OneAddress").redirectErrorStream(true).redirectOutput(printed.toFile()).start();
        p.getOutputStream().write((fileName + "\n").getBytes());
        // Closing standard input means any further read by the program sees end of input rather
        // than blocking.
        p.getOutputStream().close();
        boolean ended = p.waitFor(30, TimeUnit.SECONDS);
        // Kills a program still running after the timeout; on a process that already ended it has
        // no effect.
        p.destroyForcibly();
        String out = Files.readString(printed);
        assertTrue(ended, out);
        assertTrue(out.startsWith(PROMPT), out);
        return out.substring(PROMPT.length());
    }

    static String runProgram(String source) throws Exception {
        Path file = Files.createTempFile(dir, "prog", ".txt");
        Files.writeString(file, source);
        return run(file.toString());
    }

    @Test
    void arithmetic() throws Exception {
        // Traced: 10-4=6, +7=13, -3=10, *3=30 stored in z; 30/7 gives 4 by integer division, and
        // 30 mod 7 gives 2.
        assertEquals("30\n4\n2\n", runProgram("""
                x 1 7
                y 1 3
                z 1
                END
                LI 10
                ADDI -4
                ADD x
                SUB y
                MUL y
                PUT z
                PRNT
                DIV x
                PRNT
                GET z
                REM x
                PRNT
                STOP
                END
                """));
    }

    /**
     * a's list gives two values for three cells, so stepping q to a's third cell reads 0, like the
     * undeclared z.
     */
    @Test
    void declarations() throws Exception {
        // p points at v, declared after it; v's address shows that a's three cells were laid out.
        assertEquals("6\n9\n0\n5\n0\n", runProgram("""
                p 1 v
                z 1
                q 1 a
                a 3 4 5
                v 1 6
                END
                GETI p
                PRNT
                LI 9
                PUTI p
                GET v
                PRNT
                GET z
                PRNT
                GET q
                ADDI 1
                PUT q
                GETI q
                PRNT
                GET q
                ADDI 1
                PUT q
                GETI q
                PRNT
                STOP
                END
                """));
    }

    @Test
    void labelsAndBranches() throws Exception {
        // 100 is printed only where BNEZ falls through; -1 only where BGEZ or BLTZ goes wrong.
        assertEquals("2\n1\n100\n0\n", runProgram("""
                i 1 2
                END
                LOOP: GET i
                PRNT
                BEQZ ZERO
                ADDI -1
                PUT i
                BNEZ LOOP
                LI 100
                PRNT
                GOTO LOOP
                ZERO: ADDI -1
                BGEZ BAD
                BLTZ OK
                BAD: PRNT
                OK: STOP
                END
                """));
    }

    @Test
    void inputSection() throws Exception {
        // Values after the second END are the input that READ takes in order; the second run shows
        // that a closing END after them is accepted too.
        String program = """
                x 1
                END
                READ
                PRNT
                READ
                PRNT
                STOP
                END
                7
                -8
                """;
        assertEquals("7\n-8\n", runProgram(program));
        assertEquals("7\n-8\n", runProgram(program + "END\n"));
    }

    @Test
    void stack() throws Exception {
        // SP starts at 2000 and rises by one per PUSH. TOP copies the top cell without popping, so
        // c reads 9, then 7 after one POP.
        assertEquals("2000\n2002\n9\n7\n2000\n", runProgram("""
                a 1 7
                b 1 9
                c 1
                END
                GET SP
                PRNT
                PUSH a
                PUSH b
                GET SP
                PRNT
                TOP c
                GET c
                PRNT
                POP
                TOP c
                GET c
                PRNT
                POP
                GET SP
                PRNT
                STOP
                END
                """));
    }

    @Test
    void recursiveSubroutineInTheExample() throws Exception {
        // Reads the example through a path relative to the project root, unlike the other tests'
        // temporary files.
        assertEquals("120\n1\n6\n", run("examples/factorial.txt"));
    }

    /**
     * ADDI still applies on the reported line, since 5-2 gives the printed 3. The \s escape keeps
     * trailing spaces that a text block would otherwise strip.
     */
    @Test
    void sourceText() throws Exception {
        // The lone '/' on line 6 is reported and skipped; the ENDs carry a comment and blanks.
        assertEquals("Syntax error at line 6: Missing /\n3\n", runProgram("""
                // comments, blank lines, tabs and runs of spaces
                x 1 5
                END    // end of declarations

                \tGET   x\t// read x
                ADDI -2 /
                PRNT
                STOP
                END  \s
                """));
    }

    @Test
    void missingFileStopsAfterTheReport() throws Exception {
        String out = run(dir.resolve("nosuch.txt").toString());
        assertTrue(out.startsWith("An error occurred."), out);
        assertTrue(out.contains("FileNotFoundException"), out);
        // Output must end with the load failure report; an index error would mean execution went
        // on anyway.
        assertFalse(out.contains("ArrayIndexOutOfBoundsException"), out);
    }
}
