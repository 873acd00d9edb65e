package com.google.firebase.d;

import com.google.firebase.components.n;

import java.util.Iterator;
import java.util.Set;

public class b implements g {
    private final String a;
    private final d b;

    b(Set<e> set, d source) {
        this.a = a(set);
        this.b = source;
    }

    static g access$3700(com.google.firebase.components.e container) {
        return new b(container.b(e.class), d.b());
    }

    private static String a(Set<e> set) {
        StringBuilder stringBuilder = new StringBuilder();
        Iterator<e> it = set.iterator();
        while (it.hasNext()) {
            e entry = it.next();
            stringBuilder.append(entry.a()).append('/').append(entry.b());
            if (it.hasNext()) {
                stringBuilder.append(' ');
            }
        }
        return stringBuilder.toString();
    }

    public static com.google.firebase.components.b<g> b() {
        return com.google.firebase.components.b.a(g.class).a(n.b(e.class)).a(c.a()).c();
    }

    @Override
    public String a() {
        if (this.b.a().isEmpty()) {
            return this.a;
        }
        return this.a + ' ' + a(this.b.a());
    }
}
