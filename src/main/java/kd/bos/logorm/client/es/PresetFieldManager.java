/*
 * Makes sure index mappings carry the preset sort column. The column name is read once from
 * PresetPropertyUtils when the class loads. genMappingPropertiesObject appends that column as DATE
 * when it is missing and then builds the properties object. hasPresetField tests a set of field
 * names for the column.
 */
package kd.bos.logorm.client.es;

import java.util.Arrays;
import java.util.Set;

import kd.bos.logorm.codec.DataType;
import kd.bos.logorm.utils.PresetPropertyUtils;

public class PresetFieldManager {

    private static final String TIMESTAMP_PRESET_FIELD_NAME = PresetPropertyUtils.getSortColumnName();

    private PresetFieldManager(){
    }

    public static boolean hasPresetField(Set<String> fields) {
        return fields.contains(TIMESTAMP_PRESET_FIELD_NAME);
    }


    /**
     * With presetCheck false the arrays are used as given. Otherwise, for columns {"a","b"} with
     * types {TEXT,KEYWORD} and no sort column, the result is built from {"a","b",sort} and
     * {TEXT,KEYWORD,DATE}.
     */
    public static MappingPropertiesObject genMappingPropertiesObject(String[] columnNames, DataType[] dataTypes, boolean presetCheck) {
        if(!presetCheck){
            return new MappingPropertiesObject(columnNames, dataTypes);
        } else {
            boolean addPresetField = true;
            for (String columnName:columnNames) {
                if(columnName.equals(TIMESTAMP_PRESET_FIELD_NAME)){
                    addPresetField = false;
                    break;
                }
            }
            if(addPresetField){
                // Arrays.copyOf makes new arrays one slot longer, so the caller's arrays are left
                // unchanged.
                columnNames = Arrays.copyOf(columnNames, columnNames.length+1);
                columnNames[columnNames.length-1] = TIMESTAMP_PRESET_FIELD_NAME;

                dataTypes = Arrays.copyOf(dataTypes, dataTypes.length+1);
                dataTypes[dataTypes.length-1] = DataType.DATE;
                // Recursing with presetCheck false skips a second scan; both branches end in the
                // same unchecked build.
                return genMappingPropertiesObject(columnNames, dataTypes, false);
            } else {
                return genMappingPropertiesObject(columnNames, dataTypes, false);
            }

        }
    }
}
