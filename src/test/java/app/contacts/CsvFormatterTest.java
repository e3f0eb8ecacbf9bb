package app.contacts;

import static com.brisaren.duplicatecontact.contactmerger.Host.columns;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/**
 * The CSV rules the e-mail backup rests on: header, quoting, phone slots and the name split.
 */
public class CsvFormatterTest {

    private static Map<String, String> row(ContactCard card) {
        String[] lines = new String(new CsvFormatter().export(card, 0, 1), StandardCharsets.UTF_8).split("\r\n");
        assertEquals(2, lines.length);
        return columns(lines[0], lines[1]);
    }

    @Test
    public void onlyTheFirstRecordHasTheHeaderAndQuotesAreDoubled() {
        ContactCard card = new ContactCard(false);
        card.notes = "say \"hi\"\nthen go \uD83D\uDE00";
        byte[] later = new CsvFormatter().export(card, 3, 4);
        String line = new String(later, StandardCharsets.UTF_8);

        assertEquals(1, line.split("\r\n").length);
        assertEquals(86, line.split("\",\"", -1).length);
        assertEquals("say \"\"hi\"\"\nthen go \uD83D\uDE00", row(card).get("Notes"));
    }

    @Test
    public void fullNameIsSplitAtTheFirstSpaceOnlyWhenAsked() {
        ContactCard sim = new ContactCard(true);
        sim.fullName = "Ann Marie Lee";
        assertEquals(Arrays.asList("Ann", "Marie Lee"), Arrays.asList(row(sim).get("First Name"), row(sim).get("Last Name")));
        sim.fullName = "Cher";
        assertEquals(Arrays.asList("Cher", ""), Arrays.asList(row(sim).get("First Name"), row(sim).get("Last Name")));

        ContactCard account = new ContactCard(false);
        account.fullName = "Ann Lee";
        account.firstName = "Ann";
        assertEquals(Arrays.asList("Ann", ""), Arrays.asList(row(account).get("First Name"), row(account).get("Last Name")));
    }

    @Test
    public void listedNumbersFillTheFreeSlotsInOrder() {
        ContactCard card = new ContactCard(false);
        card.phones.mobilePhone = "1";
        card.phones.homePhone2 = "2";
        card.phones.phoneNumbers.addAll(Arrays.asList("a", "b", "c"));
        card.phones.phoneLabels.addAll(Arrays.asList("x", "y", "z"));
        Map<String, String> row = row(card);

        assertEquals(Arrays.asList("1", "a", "2", "b", "c"), Arrays.asList(row.get("Mobile Phone"), row.get("Home Phone"),
                row.get("Home Phone 2"), row.get("Business Phone"), row.get("Car Phone")));
        assertEquals(3, card.phones.phoneNumbers.size());
    }
}
