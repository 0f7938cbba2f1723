package ee.elnonor.fireid;

// Минимальный локальный классовый файл ресурсов.
public final class R {
    public static final class attr { }

    public static final class drawable {
        public static final int shield = 0x7f020000;
    }
}
