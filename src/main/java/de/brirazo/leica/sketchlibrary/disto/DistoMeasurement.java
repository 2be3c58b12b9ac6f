package de.brirazo.leica.sketchlibrary.disto;

/**
 * One value from the device, as the app shows it: "2.345" and "m", "12.3" and "°". Area and volume
 * carry their unit in m_DistanceUnit ("m²", "m³"). m_DistanceOriginal is the distance in metres,
 * 0 for anything that is not a plain distance.
 */
public class DistoMeasurement {

    public String m_Distance = "";
    public String m_DistanceUnit = "";
    public String m_Angle = "";
    public String m_AngleUnit = "";
    public float m_DistanceOriginal;

    public DistoMeasurement(String distance, String distanceUnit, String angle, String angleUnit) {
        m_Distance = distance;
        m_DistanceUnit = distanceUnit;
        m_Angle = angle;
        m_AngleUnit = angleUnit;
    }

    /**
     * Area, volume and an angle without a distance, the same rule as Meta.isSpecial.
     */
    public boolean isSpecial() {
        return m_DistanceUnit.endsWith("²") || m_DistanceUnit.endsWith("³")
                || (m_Distance.isEmpty() && !m_Angle.isEmpty());
    }

    /**
     * The word a dropped special value is named by, e.g. "Area 5".
     */
    public String getType() {
        if (m_DistanceUnit.endsWith("²")) return "Area";
        if (m_DistanceUnit.endsWith("³")) return "Volume";
        if (m_Distance.isEmpty() && !m_Angle.isEmpty()) return "Angle";
        return "Distance";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DistoMeasurement)) return false;
        DistoMeasurement m = (DistoMeasurement) o;
        return m_Distance.equals(m.m_Distance) && m_DistanceUnit.equals(m.m_DistanceUnit)
                && m_Angle.equals(m.m_Angle) && m_AngleUnit.equals(m.m_AngleUnit);
    }

    @Override
    public int hashCode() {
        return (m_Distance + m_DistanceUnit + "/" + m_Angle + m_AngleUnit).hashCode();
    }
}
