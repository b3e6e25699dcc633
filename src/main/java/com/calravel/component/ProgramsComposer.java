/*
 * Builds the flat row list for a sectioned program list. A header and the favorites come first if
 * there are any, then the remaining programs, with a one-letter section string inserted each time
 * the first letter changes. While building, alphabetIndexer records each section's position in the
 * returned list. Letters from sections with no programs are then mapped to the previous letter's
 * position, so each letter in sections gets an entry.
 */
package com.calravel.component;

import com.calravel.rbm.data.Program;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class ProgramsComposer {

    private static final String TAG = "ProgramsComposer";
    /**
     * Cleared on every aggregate, so it reflects only the latest call. As a TreeMap it keeps its
     * keys sorted.
     */
    private Map<String, Integer> alphabetIndexer = new TreeMap<String, Integer>();

    public ProgramsComposer() {

    }

    public List<Object> aggregate(final List<Program> programs, final List<Program> favorites,
            final String[] sections, final String headerTitle) {

        final List<Object> finalData = new ArrayList<Object>();
        if (!favorites.isEmpty()) {
            finalData.add(headerTitle);
            finalData.addAll(favorites);
        }
        alphabetIndexer.clear();
        // The counter starts after the header and favorites, so stored positions are positions in
        // the returned list.
        Integer counter = finalData.size();
        String currentSection = null;
        for (final Program program : programs) {
            final String title = program.getTitle();
            // Titles must be non-empty. A section is added only when the letter differs from the
            // previous program's, so programs must arrive sorted by title to get one section per
            // letter.
            final String newSection = title.substring(0, 1).toUpperCase(Locale.US);
            // Favorites are excluded by equals, so each one appears only once, at the top.
            if (!favorites.contains(program)) {
                if (!newSection.equals(currentSection)) {
                    currentSection = newSection;
                    finalData.add(newSection);
                    // Example: one favorite puts the header at 0 and the favorite at 1, so counter
                    // starts at 2. A first program "Alpha" stores A at 2 and puts the program at
                    // 3.
                    alphabetIndexer.put(newSection, counter);
                    counter++;
                }
                finalData.add(program);
                counter++;

            }
        }
        addRemainingLetters(sections);
        return finalData;

    }

    private void addRemainingLetters(final String[] sections) {
        // sections must hold at least one entry. A missing first letter points to the top of the
        // list.
        if (alphabetIndexer.get(sections[0]) == null) {
            alphabetIndexer.put(sections[0], 0);
        }
        for (int i = 1; i < sections.length; i++) {
            final String s = sections[i];
            final Integer indexSave = alphabetIndexer.get(s);
            if (indexSave == null) {
                // Example: sections A, B, C with A at 2 and no B programs map B to 2. Earlier
                // entries are filled first, so each gap takes the nearest earlier letter's
                // position.
                alphabetIndexer.put(s, alphabetIndexer.get(sections[i - 1]));
            }
        }
    }

    public Map<String, Integer> getAlphabetIndexer() {
        return alphabetIndexer;
    }

}
