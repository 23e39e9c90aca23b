// The letter bag, the letter values and the word list (resource 23, one word a line, sorted).
final class WordTable {
    private static final byte[] COUNTS = new byte[]{9, 2, 2, 4, 12, 2, 3, 2, 9, 1, 1, 4, 2, 6, 8, 2, 1, 6, 4, 6, 4, 2, 2, 1, 2, 1};
    private static final byte[] VALUES = new byte[]{1, 3, 3, 2, 1, 4, 2, 4, 1, 8, 5, 1, 3, 1, 1, 3, 10, 1, 1, 1, 1, 4, 4, 8, 4, 10};
    public final int size = 7;
    public boolean charMapper;
    public String[] words;

    public WordTable() {
        byte[] data = ResourceLoader.loadBytes(23);
        int count = 0;

        for (int index = 0; index < data.length; ++index) {
            if (data[index] == '\n') {
                ++count;
            }
        }

        this.words = new String[count];
        int start = 0;

        for (int word = 0; word < count; ++word) {
            int end = start;
            while (data[end] != '\n') {
                ++end;
            }

            this.words[word] = new String(data, start, end - start);
            start = end + 1;
        }
    }

    // A full bag: how many of each letter, A to Z.
    public final byte[] getCodes() {
        byte[] codes = new byte[COUNTS.length];
        System.arraycopy(COUNTS, 0, codes, 0, COUNTS.length);
        return codes;
    }

    // A word chosen at random, from min to max letters long.
    public final String lookup(int min, int max) {
        int start = Whe.randomInt(this.words.length);

        for (int index = start; ; index = (index + 1) % this.words.length) {
            if (this.words[index].length() >= min && this.words[index].length() <= max) {
                return this.words[index];
            }
        }
    }

    // A word's score, the sum of its letter values; 0 if it is no word.
    public final int lookup(String word) {
        int score = 0;
        if (this.contains(word)) {
            for (int index = 0; index < word.length(); ++index) {
                score += VALUES[word.charAt(index) - 'A'];
            }
        }

        return score;
    }

    public final boolean contains(String word) {
        int low = 0;
        int high = this.words.length - 1;

        while (low <= high) {
            int middle = (low + high) >>> 1;
            int order = this.words[middle].compareTo(word);
            if (order == 0) {
                return true;
            } else if (order < 0) {
                low = middle + 1;
            } else {
                high = middle - 1;
            }
        }

        return false;
    }

    // The list is held in memory: there is no place in it to go back to.
    public final void reset() {
    }

    public final char decodeChar(char letter) {
        return letter;
    }
}
