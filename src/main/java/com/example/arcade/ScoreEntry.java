/*
 * Holds one name and score pair with two codecs over the same fields: CODEC uses named "name" and
 * "score" fields, while STREAM_CODEC writes the name and then the score, so reader and writer
 * depend on that order.
 */
package com.example.arcade;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * One line of an arcade high-score board, with a Codec and a StreamCodec.
 */
public record ScoreEntry(String name, int score) {
	public static final Codec<ScoreEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.STRING.fieldOf("name").forGetter(ScoreEntry::name),
			Codec.INT.fieldOf("score").forGetter(ScoreEntry::score)
	).apply(i, ScoreEntry::new));

	public static final class_9139<ByteBuf, ScoreEntry> STREAM_CODEC = class_9139.method_56435(
			class_9135.field_48554, ScoreEntry::name,
			class_9135.field_48550, ScoreEntry::score,
			ScoreEntry::new);
}
