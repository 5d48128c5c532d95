/* Stand-in for the sign-in service's request: the options a credential may answer. */
package z;

import i4.b_2;

import java.util.ArrayList;
import java.util.List;

public final class j0_2 {
    final List<b_2> options;

    private j0_2(List<b_2> options) {
        this.options = options;
    }

    public static final class a_2 {
        private final List<b_2> options = new ArrayList<>();

        public a_2 a(b_2 option) {
            options.add(option);
            return this;
        }

        public j0_2 b() {
            return new j0_2(new ArrayList<>(options));
        }
    }
}
