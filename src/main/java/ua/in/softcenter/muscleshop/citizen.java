/*
 * Prints receipts on a network printer through one static ESCPOSPrinter that every call shares.
 * printStart connects to the address stored under addr_print and prints the city and firm header.
 * printStr prints each two-column line, and printFinish prints the footer, cuts the paper if
 * asked, ends the transaction and disconnects. Within one receipt the calls must come in that
 * order.
 */
package ua.in.softcenter.muscleshop;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.norvazo.sdk.ESCPOSPrinter;

public class citizen extends Activity {
    /**
     * Shared by all receipts, so a connection opened by printStart stays in use until printFinish
     * disconnects it.
     */
    static ESCPOSPrinter posPtr = new ESCPOSPrinter();

    public static void printStart(final Context ctx, String gorod, String firm) {
        int res;
        String addr_print = Main.getValpar("addr_print", ctx);

        // A return of 0 counts as connected; any other value skips the header and shows no
        // message.
        res = posPtr.connect(0, addr_print);

        if (res == 0) {
            posPtr.setEncoding("UTF-8");
            posPtr.transactionPrint(11);

            posPtr.printText( gorod + "\n" , 1, 0, 0);
            posPtr.printText( "- " + firm + " -\n\n", 1, 0, 1);
        }
    }
    /**
     * Returns the result code of ending the transaction and shows a toast when it is non-zero.
     * podacha must not be null, and only the exact string "T" cuts the paper.
     */
    public static int printFinish(final Context ctx, String info1, String info2, String podacha) {
        int result;
        posPtr.printText("\n" + info1+"\n\n", 2, 0, 0);
        posPtr.printText("- " + info2 + " -\n", 1, 0, 1);
        if(podacha.equals("T"))
            posPtr.cutPaper(-4);
        result = posPtr.transactionPrint(12);
        posPtr.disconnect();
        if (result != 0)
            Toast.makeText(ctx, "Transaction Error : " + Integer.toString(result), Toast.LENGTH_LONG).show();
        return result;
    }
    public static void printStr(final Context ctx, String text1, String text2) {
        int sMaxDotsOnLine = 48; // Character count per line
        // Leaves room for text2 and one space. For example, text2 "12.50" (5 characters) gives
        // maxStr 42, so text1 is cut or padded to 42 characters and the line totals 48. text2 must
        // stay under 48 characters, or maxStr goes negative and substring throws.
        int maxStr = sMaxDotsOnLine - text2.length() - 1;
        if( text1.length() > maxStr){
            text1 = text1.substring( 0, maxStr);
        } else {
            while( text1.length() < maxStr){
                text1 += " ";
            }

        }
        posPtr.printText(text1 + " ", 0, 0, 0);
        posPtr.printText(text2 + "\n", 2, 0, 0);
    }
}
