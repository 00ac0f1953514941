package app.injection;

import android.content.Context;

import store.Store;

public final class CoreFactory implements s1.b_2<Service2> {
    private final l5.a_2<Context> contextProvider;
    private final l5.a_2<Store> secondProvider;
    private final l5.a_2<Store> firstProvider;

    /**
     * Both stores have the type Store, so only their position tells them apart. first becomes
     * Service2's second argument and second its third, and swapping them would still compile.
     */
    public CoreFactory(l5.a_2<Context> context, l5.a_2<Store> first, l5.a_2<Store> second) {
        this.contextProvider = context;
        this.firstProvider = first;
        this.secondProvider = second;
    }

    public static CoreFactory create(l5.a_2<Context> context, l5.a_2<Store> first, l5.a_2<Store> second) {
        return new CoreFactory(context, first, second);
    }

    @Override
    public Service2 get() {
        return newService(contextProvider.get(), firstProvider.get(), secondProvider.get());
    }

    public static Service2 newService(Context context, Store first, Store second) {
        return new Service2(context, first, second);
    }
}
