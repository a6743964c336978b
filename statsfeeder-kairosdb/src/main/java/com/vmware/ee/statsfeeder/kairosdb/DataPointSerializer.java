/*
 * Jackson serializer that writes a list of datapoints as nested pairs; for example, a
 * LongDataPoint(1000, 5) and a DoubleDataPoint(2000, 0.5) give [[1000,5],[2000,0.5]].
 */
package com.vmware.ee.statsfeeder.kairosdb;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.List;

/**
 * Writes a metric's datapoints as [[timestamp, value], ...], the form KairosDB's
 * /api/v1/datapoints reads.
 */
public class DataPointSerializer extends JsonSerializer<List<DataPoint>> {

	@Override
	public void serialize(List<DataPoint> datapoints, JsonGenerator gen, SerializerProvider provider)
			throws IOException {
		gen.writeStartArray();
		for (DataPoint dp : datapoints) {
			gen.writeStartArray();
			gen.writeNumber(dp.getTimestamp());
			// Doubles are written as floating numbers and every other Number as a long, so a
			// fractional value of another Number type would lose its fraction.
			if (dp.getValue() instanceof Double) {
				gen.writeNumber(dp.getValue().doubleValue());
			} else {
				gen.writeNumber(dp.getValue().longValue());
			}
			gen.writeEndArray();
		}
		gen.writeEndArray();
	}
}
