/*
 * Loads and runs programs for an accumulator machine whose source file has three sections, each
 * closed by END: variable declarations, statements, and input numbers. main calls initialize
 * first, then loader, then interpreter. loader cleans each line through scanner, lays out and
 * fills data memory, and expands POP, TOP and PUSH into plain instructions. It then packs those
 * instructions into words and buffers the input values. interpreter executes the words from
 * address 0 until STOP, and all these steps share state through static fields.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Scanner;

public class OneAddress {
    /**
     * Assembled words, one per expanded instruction; execution starts at index 0.
     */
    static long[] program = new long[2000];
    /**
     * Variables sit from address 0 upward, a stack grows upward from tos (2000), and address 3999
     * (SP) holds the current stack pointer.
     */
    static int[] data = new int[4000];
    static int[] input = new int[1000];
    /**
     * Counts expanded instructions while statements are read, then is reused as the write index
     * for assembled words.
     */
    static short programPtr = 0;
    /**
     * Next free address while declarations are read, then restarted at 0 to write initial values.
     */
    static short dataPtr = 0;
    static short inputPtr = 0;
    /**
     * IP is incremented at fetch, so while an instruction runs it already names the next one.
     */
    static int IP = 0;
    static short tos = 2000;
    /**
     * SP is the address of the stack-pointer cell, not the pointer itself.
     */
    static short SP = 3999;
    static int ACC = 0;
    /**
     * Counts every raw line, blank and comment lines included, so error messages match the file.
     */
    static int lineNum = 0;

    /**
     * An operation's position here is its opcode, and interpreter's case numbers follow the same
     * order, e.g. GETI is 19.
     */
    static String[] operations = {"LI", "ADDI", "ADD", "SUB", "MUL", "DIV", "REM", "GET", "PUT", "GOTO", "BEQZ", "BNEZ",
            "BGEZ", "BLTZ", "JNS", "JR", "READ", "PRNT", "STOP", "GETI", "PUTI"};

    static Hashtable<String, Short> variables = new Hashtable<String, Short>();
    /**
     * Label to instruction address, counted after pseudo-instruction expansion.
     */
    static Hashtable<String, Short> labels = new Hashtable<String, Short>();
    static Hashtable<String, Integer> opcodes = new Hashtable<String, Integer>();

    static ArrayList<String[]> codes_ori = new ArrayList<String[]>();
    static ArrayList<String[]> codes = new ArrayList<String[]>();
    /**
     * Kept so initial values can be written once every variable has an address.
     */
    static ArrayList<String[]> decls = new ArrayList<String[]>();

    /**
     * Stores the initial stack pointer 2000 in data[3999] and registers SP as a variable at that
     * address, so source can name SP like any variable; loader needs both SP and the opcode table.
     */
    static void initialize() {
        data[SP] = tos;
        variables.put("SP", SP);

        for (int i = 0; i < operations.length; i++) {
            opcodes.put(operations[i], i);
        }
    }

    /**
     * Drops spaces, tabs and anything after //, joining tokens with single tabs, e.g. "  loop:
     * ADD   x // sum" becomes "loop:\tADD\tx"; a blank or comment-only line becomes empty, and
     * loader skips it.
     */
    static String scanner(String st) {
        String ln = new String();
        int len = st.length();

        int i = 0;
        boolean comment = false;
        boolean begining = true;

        while (i < len && !comment) {
            while (i < len && (st.charAt(i) == ' ' || st.charAt(i) == '\t')) {
                i++;
            }
            
            // separate consecutive tokens with a single tab; none where the line ends or a
            // '/' comes next, so no tab follows the last token
            if (!begining && i < len && st.charAt(i) != '/') {
                ln += '\t';
            }

            if (begining) {
                begining = false;
            }

            while (i < len && st.charAt(i) != ' ' && st.charAt(i) != '\t') {
                if (st.charAt(i) != '/') {
                    ln += st.charAt(i++);
                } else {
                    if (i < len - 1 && st.charAt(i + 1) == '/') {
                        comment = true;
                    } else {
                        System.out.println("Syntax error at line " + lineNum + ": " + "Missing /");
                        i++;
                    }
                    break;
                }
            }
        }
        return ln;
    }

    static void loader(String filename) {
        try {
            File file = new File(filename);
            Scanner reader = new Scanner(file);

            // Counts END lines seen: 0 declarations, 1 statements, 2 input.
            int stage = 0;
            while (reader.hasNextLine()) {
                String rawLine = reader.nextLine();
                lineNum++;
                String line = scanner(rawLine);
                if (!line.isEmpty()) {

                    if (stage == 0) { // variables
                        if (!line.equals("END")) {
                            String[] arrline = line.split("\\s", 0);
                            // Declaration format is name, size, optional initial values; "a 1"
                            // then "v 3" puts a at 0 and v at 1 to 3.
                            String varName = arrline[0];
                            variables.put(varName, dataPtr);
                            int varType = Integer.parseInt(arrline[1]); // 1: integer, >1: array
                            decls.add(arrline);
                            dataPtr += varType;
                        } else {
                            stage++;
                            dataPtr = 0;

                            // This pass walks declarations in the same order from address 0, so
                            // each value lands at the address assigned above.
                            for (String[] obj : decls) {
                                int varType = Integer.parseInt(obj[1]);
                                if (varType == 1) {
                                    if (obj.length >= 3) {
                                        int varValue;
                                        try {
                                            varValue = Integer.parseInt(obj[2]);
                                        } catch (NumberFormatException e) {
                                            // A non-numeric value is taken as a variable name and
                                            // its address is stored, making a pointer for
                                            // GETI/PUTI; it may name a later declaration or SP. An
                                            // unknown name yields null, and unboxing it throws
                                            // NullPointerException.
                                            varValue = variables.get(obj[2]);
                                        }
                                        data[dataPtr++] = varValue;
                                    } else {
                                        data[dataPtr++] = 0;
                                    }
                                } else {
                                    // Missing array values become 0; extra values past the size
                                    // are ignored.
                                    for (int i = 0; i < varType; i++) {
                                        if (2 + i < obj.length) {
                                            data[dataPtr++] = Integer.parseInt(obj[2 + i]);
                                        } else {
                                            data[dataPtr++] = 0;
                                        }
                                    }
                                }
                            }
                        }
                    } else if (stage == 1) { // statements
                        if (!line.equals("END")) {
                            // extract line split by space
                            String[] arrline = line.split("\\s", 0);

                            // if there is a label at the beginning of the line
                            if (arrline[0].charAt(arrline[0].length() - 1) == ':') {
                                // The label gets the address of the first instruction this line
                                // expands into; tokens then shift left so the operation is at
                                // index 0.
                                labels.put(arrline[0].substring(0, arrline[0].length() - 1), programPtr);
                                for (int i = 0; i < arrline.length - 1; i++) {
                                    arrline[i] = arrline[i + 1];
                                }
                                arrline[arrline.length - 1] = "";
                            }

                            codes_ori.add(arrline);

                            String opName = arrline[0];

                            if (opName.equals("POP")) {
                                // POP only lowers the stack pointer; the popped value is not
                                // loaded, so TOP must read it first.
                                codes.add(new String[] {"GET", "SP"});
                                programPtr++;
                                codes.add(new String[] {"ADDI", "-1"});
                                programPtr++;
                                codes.add(new String[] {"PUT", "SP"});
                                programPtr++;
                            } else if (opName.equals("TOP")) {
                                // Copies the element at the stack pointer into the named variable
                                // without moving the pointer.
                                codes.add(new String[] {"GETI", "SP"});
                                programPtr++;
                                codes.add(new String[] {"PUT", arrline[1]});
                                programPtr++;
                            } else if (opName.equals("PUSH")) {
                                // Raises the pointer before storing, so the first push writes
                                // address 2001 and 2000 stays unused; ACC is overwritten.
                                codes.add(new String[] {"GET", "SP"});
                                programPtr++;
                                codes.add(new String[] {"ADDI", "1"});
                                programPtr++;
                                codes.add(new String[] {"PUT", "SP"});
                                programPtr++;
                                codes.add(new String[] {"GET", arrline[1]});
                                programPtr++;
                                codes.add(new String[] {"PUTI", "SP"});
                                programPtr++;
                            } else {
                                codes.add(arrline);
                                programPtr++;
                            }
                        } else {
                            stage++;
                            programPtr = 0;

                            // Assembly runs only after the statements' END, so branches may name
                            // labels defined later in the file.
                            for (String[] obj : codes) {
                                String opName = obj[0];
                                int opcode = opcodes.get(opName);
                                int preOpn = 0;
                                short opn = 0;

                                if (!opName.equals("JR") && !opName.equals("STOP") && !opName.equals("READ")
                                        && !opName.equals("PRNT")) {
                                    if (opName.equals("LI") || opName.equals("ADDI")) {
                                        // Immediates must fit a short, -32768 to 32767, or
                                        // parseShort throws.
                                        opn = Short.parseShort(obj[1]);
                                    } else if (opName.equals("GOTO") || opName.equals("JNS") || opName.equals("BEQZ")
                                            || opName.equals("BNEZ") || opName.equals("BGEZ") || opName.equals("BLTZ")) {
                                        opn = labels.get(obj[1]);
                                    } else {
                                        if (obj[1].charAt(0) != '$') {
                                            opn = variables.get(obj[1]);
                                        } else {
                                            // "$n" marks a stack-relative operand: n is stored
                                            // with the flag set, and interpreter adds the stack
                                            // pointer at run time.
                                            preOpn = 1;
                                            opn = Short.parseShort(obj[1].substring(1));
                                        }
                                    }
                                }

                                // Opcode from bit 17, stack-relative flag at bit 16, operand in
                                // the low 16 bits; ADD $-1 gives 2*131072 + 65536 + 65535 =
                                // 393215.
                                long instr = opcode * (long) Math.pow(2, 17)
                                        + preOpn * (long) Math.pow(2, 16) + (opn & 0xffff);
                                program[programPtr++] = instr;

                            }
                        }
                    } else { // input
                        if (line.equals("END")) {
                            break; // the last section is closed: nothing after it is read
                        }
                        String[] arrline = line.split("\\s", 0);
                        // Only the first token of each input line is read.
                        int inValue = Integer.parseInt(arrline[0]);
                        input[inputPtr++] = inValue;
                    }
                }
            }
            reader.close();
            // Reset so the first READ takes the first input value.
            inputPtr = 0;
        } catch (FileNotFoundException e) {
            System.out.println("An error occurred.");
            e.printStackTrace();
            // Nothing was loaded, so there is nothing to run.
            System.exit(1);
        }
    }

    static void interpreter() {
        boolean stop = false;
        long instr = 0;
        int opcode = 0;
        int preOpn = 0;
        short opn = 0;

        // Only STOP ends the loop; unwritten program words are 0, which decode as LI 0.
        while (!stop) {
            instr = program[IP++];
            opcode = (int) (instr >> 17);
            // Casting the low 16 bits to short restores the sign: 393215 decodes to opcode 2, flag
            // 1, operand -1.
            opn = (short) (instr & 0xffff);
            instr >>= 16;
            preOpn = (int) (instr & 0x1);
            instr >>= 1;

            // For $n the address becomes stack pointer plus n, so $0 is the top and $-1 the
            // element below; the compound addition narrows to short.
            if (preOpn == 1) {
                opn += data[SP];
            }

            switch (opcode) {
                case 0:
                    ACC = opn;
                    break;
                case 1:
                    ACC += opn;
                    break;
                case 2:
                    ACC += data[opn];
                    break;
                case 3:
                    ACC -= data[opn];
                    break;
                case 4:
                    ACC *= data[opn];
                    break;
                case 5:
                    // A zero divisor throws ArithmeticException and ends the run.
                    ACC /= data[opn];
                    break;
                case 6:
                    ACC %= data[opn];
                    break;
                case 7:
                    ACC = data[opn];
                    break;
                case 8:
                    data[opn] = ACC;
                    break;
                case 9:
                    IP = opn;
                    break;
                case 10:
                    if (ACC == 0) {
                        IP = opn;
                    }
                    break;
                case 11:
                    if (ACC != 0) {
                        IP = opn;
                    }
                    break;
                case 12:
                    if (ACC >= 0) {
                        IP = opn;
                    }
                    break;
                case 13:
                    if (ACC < 0) {
                        IP = opn;
                    }
                    break;
                case 14:
                    // Pushes the return address, the instruction after JNS, then jumps; JR below
                    // reloads it as IP and pops it.
                    data[SP]++;
                    data[data[SP]] = IP;
                    IP = opn;
                    break;
                case 15:
                    IP = data[data[SP]];
                    data[SP]--;
                    break;
                case 16:
                    // Reading past the loaded values returns 0 from the unfilled array, until
                    // index 1000 throws.
                    ACC = input[inputPtr++];
                    break;
                case 17:
                    System.out.println(ACC);
                    break;
                case 18:
                    stop = true;
                    break;
                case 19:
                    // The named cell holds an address, so GETI SP reads the stack top.
                    ACC = data[data[opn]];
                    break;
                case 20:
                    data[data[opn]] = ACC;
                    break;
                default:
                    break;
            }
        }
    }

    public static void main(String[] args) {
        initialize();

        Scanner in = new Scanner(System.in);
        System.out.print("Enter the program file name: ");
        // The file name is read as one whitespace-delimited token.
        String filename = in.next();
        in.close();

        loader(filename);
        interpreter();
    }
}
