package com.calravel.model;

import com.annimon.stream.Objects;
import com.calravel.rbm.data.Program;

/**
 * A favorite program as shown in the favorites section; stored as JSON.
 */
public class FavoriteItem {
    public String title;
    public String thumbUrl;
    public Program program;

    public FavoriteItem(String title, String thumbUrl, Program program) {
        this.title = title;
        this.thumbUrl = thumbUrl;
        this.program = program;
    }

    public static FavoriteItem create(Program program) {
        return new FavoriteItem(program.getTitle(), program.getProgramLogo(), program);
    }

    /**
     * Stable over storing and loading: built from the title, the picture and the program id.
     */
    @Override
    public int hashCode() {
        return Objects.hash(title, thumbUrl, program == null ? null : program.getId());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FavoriteItem)) return false;
        FavoriteItem that = (FavoriteItem) o;
        return Objects.equals(title, that.title)
                && Objects.equals(thumbUrl, that.thumbUrl)
                && Objects.equals(program == null ? null : program.getId(),
                        that.program == null ? null : that.program.getId());
    }
}
