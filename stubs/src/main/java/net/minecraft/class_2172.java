// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_2172 {
    /**
     * These static suggestion helpers return null here, while the game adds the matching
     * candidates to the builder and returns its built suggestions.
     */
    static java.util.concurrent.CompletableFuture<com.mojang.brigadier.suggestion.Suggestions> method_9253(String[] a0, com.mojang.brigadier.suggestion.SuggestionsBuilder a1) { return null; }
    static java.util.concurrent.CompletableFuture<com.mojang.brigadier.suggestion.Suggestions> method_9257(java.util.stream.Stream<class_2960> a0, com.mojang.brigadier.suggestion.SuggestionsBuilder a1) { return null; }
    default boolean method_9259(int a0) { return false; }
    default java.util.Collection<String> method_9262() { return new java.util.ArrayList<>(); }
    static java.util.concurrent.CompletableFuture<com.mojang.brigadier.suggestion.Suggestions> method_9264(java.util.stream.Stream<String> a0, com.mojang.brigadier.suggestion.SuggestionsBuilder a1) { return null; }
    static java.util.concurrent.CompletableFuture<com.mojang.brigadier.suggestion.Suggestions> method_9265(Iterable<String> a0, com.mojang.brigadier.suggestion.SuggestionsBuilder a1) { return null; }
    static java.util.concurrent.CompletableFuture<com.mojang.brigadier.suggestion.Suggestions> method_9270(Iterable<class_2960> a0, com.mojang.brigadier.suggestion.SuggestionsBuilder a1) { return null; }
}
