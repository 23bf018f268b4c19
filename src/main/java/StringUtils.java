/*
 * Splits text on a literal separator and keeps only the non-empty pieces, so empty text yields an
 * empty array.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class StringUtils {
   static {
      Font.getFont(0, 0, 0);
   }

   public static String[] split(String text, String separator) {
      Vector parts;
      (parts = new Vector()).removeAllElements();
      int start = 0;

      // Example: "a,,b," on "," collects "a", "", "b"; the trailing separator leaves no final
      // piece, and the empty piece is removed, giving {"a", "b"}.
      for(int found = text.indexOf(separator); found >= 0; found = text.indexOf(separator, start)) {
         parts.addElement(text.substring(start, found));
         start = found + separator.length();
      }

      if(start < text.length()) {
         parts.addElement(text.substring(start, text.length()));
      }

      for(int index = parts.size() - 1; index >= 0; --index) {
         if(parts.elementAt(index).equals("")) {
            parts.removeElementAt(index);
         }
      }

      String[] result = new String[parts.size()];

      for(int index = 0; index < result.length; ++index) {
         result[index] = (String)parts.elementAt(index);
      }

      return result;
   }
}
