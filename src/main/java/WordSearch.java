// Finds, for each computer player, the words it can make from its own and the shared letters.
final class WordSearch extends Thread {
    private Unit[] units;
    private char[] letters;
    private char[] masks;
    /**
     * The field is volatile, so a polling thread that sees true also sees every message set before
     * it.
     */
    private volatile boolean finished;

    public WordSearch(Unit[] units, char[] letters, char[] masks) {
        this.units = units;
        this.letters = letters;
        this.masks = masks;
        // The search starts as soon as the object is built, after every field has been set.
        this.start();
    }

    public final void run() {
        String[] words = Whe.wordTable.words;

        for (int owner = 0; owner < this.units.length; ++owner) {
            if (this.units[owner] instanceof CountdownItem) {
                int[] counts = new int[26];

                for (int index = 0; index < this.letters.length; ++index) {
                    // Counts the shared letters (mask 255) and the letters carrying the owner's
                    // own mask. Other players' letters are ignored.
                    if (this.masks[index] == 255 || this.masks[index] == Level2.toBit(owner)) {
                        ++counts[this.letters[index] - 'A'];
                    }
                }

                for (int word = 0; word < words.length; ++word) {
                    if (canMake(words[word], counts)) {
                        // Each word that can be made is passed on with Whe.randomInt(100) as its
                        // priority and its score from lookup.
                        this.units[owner].setPriorityMessage(Whe.randomInt(100), words[word], Whe.wordTable.lookup(words[word]));
                    }
                }
            }
        }

        this.finished = true;
    }

    private static boolean canMake(String word, int[] counts) {
        int[] left = new int[26];
        // Works on a copy so the same counts serve every word. With one E, the word EE fails
        // because the second E takes the count below zero.
        System.arraycopy(counts, 0, left, 0, 26);

        for (int index = 0; index < word.length(); ++index) {
            if (--left[word.charAt(index) - 'A'] < 0) {
                return false;
            }
        }

        return true;
    }

    public final boolean hasMore() {
        // Returns true once the whole search has finished.
        return this.finished;
    }
}
