// Stand-in for the vendor metadata framework's UniqueValueGeneration: marks a column whose ids come
// from the sequence named by the generator ("<table>.<column>").
package com.adventnet.db.persistence.metadata;

public class UniqueValueGeneration {
    private String generatorName;

    public void setGeneratorName(String generatorName) {
        this.generatorName = generatorName;
    }

    public String getGeneratorName() {
        return generatorName;
    }
}
