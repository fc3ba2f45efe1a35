/*
 * Plain holder for a token's kind byte and integer count.
 */
package unnamed;

final class Token {

   public byte kind;
   public int count;

   Token(DataBuffer reader) {
   }
}
