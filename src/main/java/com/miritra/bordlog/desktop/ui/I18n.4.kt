package com.miritra.bordlog.desktop.ui

object I18n {

    // Czech string table: translation key → Czech text.
    private fun tabelleCs(): Map<String, String> = mapOf(
        "reg.release_local_ok" to
            "Odhlášeno jen na tomto počítači. Místo může být v registru stále obsazené – " +
            "uvolněte je z telefonu, než aktivujete jiný počítač.",
        "kader.sitz_haengt" to
            "Místo bylo v registru rezervováno, ale přiřazení selhalo. " +
            "Před dalším pokusem místo v registru zkontrolujte.",
        "reg.release_local" to "Odhlásit jen na tomto počítači",
        "reg.release_local_hint" to
            "Registr nepřijímá průkaz tohoto počítače. Vazbu lze odstranit jen místně – " +
            "místo může v registru zůstat obsazené a je nutné je uvolnit z telefonu.",
        "reg.license_until" to "Účet platí do",
        "reg.expired" to
            "Účet vypršel %1\$s. Čtení a export zůstávají možné, změny jsou uzamčeny, dokud nebude prodloužen.",
        "reg.same_pc" to
            "Tento počítač místo již drží – zápůjčka byla obnovena.",
        "reg.same_pc_retry" to
            "Tento počítač místo již drží, ale obnovení selhalo. Zkontrolujte připojení " +
            "k internetu a zkuste to za chvíli znovu.",
        "reg.same_pc_stuck" to
            "Toto místo drží počítač, jehož identifikátor začíná stejně jako váš – registr " +
            "uvádí jen čtyři znaky, může jít i o cizí počítač. Pokud je to tento, vazbu uvolní jen telefon.",
        "reg.release_title" to "Odhlásit správcovské místo",
        "reg.release_ask" to
            "Počítač %1\$s bude v registru odhlášen z místa %2\$s. Poté je počítač uzamčen. " +
            "K aktivaci – zde nebo na jiném počítači – musíte na telefonu znovu zobrazit " +
            "pozvánku (QR); platí jen 60 minut. Pokračovat?",
        "reg.release_do" to "Odhlásit",
        "reg.release_ok" to "Odhlášeno v registru.",
        "reg.release_fail" to
            "Odhlášení selhalo (%1\$s). Vazba zůstává.",
        "zuo.teilweise" to
            "Přiřazeno %1\$d jízd. %2\$d bylo vynecháno, protože v aktuálním stavu už nemají řidiče jako volný text.",
        "zuo.nichts_mehr" to
            "Žádná z vybraných jízd už v aktuálním stavu nemá tohoto řidiče jako volný text. " +
            "Zavřete dialog a zkontrolujte knihu jízd.",
        "flt.freitext" to "(volný text)",
        "zuo.knopf" to "Přiřadit řidiče",
        "zuo.hinweis" to "%1\$d jízd s volným textem „%2\$s“",
        "zuo.titel" to "Přiřazení jízd řidiči",
        "zuo.text" to
            "%1\$d jízd má řidiče jako volný text „%2\$s“ místo záznamu mezi členy. " +
            "Na telefonu jsou proto neviditelné. Vyberte člena, kterému patří.",
        "zuo.ziel" to "Vybrat řidiče",
        "zuo.alle" to "Vše",
        "zuo.keine" to "Nic",
        "zuo.anzahl" to "Vybráno: %1\$d",
        "zuo.gesperrt" to
            "%1\$d z nich je uzamčeno: tam platí přiřazení zatím jen v této aplikaci a v exportu z počítače.",
        "zuo.speichern" to "Přiřadit %1\$d",
        "flt.rueckschritte" to "%1\$d návrat(y) tachometru",
        "gap.eintragen" to "zapsat",
        "gap.titel" to "Zdokumentovat mezeru v záznamu",
        "gap.grund" to "Důvod (povinné)",
        "gap.hinweis" to
            "Mezera uzavře řetězec tachometru, ale období tím není v souladu s GoBD: " +
            "pro tento úsek nejsou žádné jízdy. Důvod se objeví v exportu.",
        "gap.grund_noetig" to "Uveďte prosím důvod.",
        "gap.schon_da" to "Pro tento úsek je již mezera zdokumentována.",
        "gap.weg" to
            "Tato mezera v aktuálním stavu již neexistuje – načtěte znovu.",
        "med.kopie_fehl" to
            "Soubor se nepodařilo uložit – nic nebylo zapsáno.",
        "kader.sitze_unbekannt" to
            "Místa se nepodařilo načíst z registru – obsazená a volná místa nejsou momentálně známa.",
        "flt.weitere" to "+ %1\$d dalších",
        "flt.fahrzeug" to "Vozidlo",
        "flt.jahr" to "Rok",
        "flt.monat" to "Měsíc",
        "fahrt.datum_start" to "Datum začátku",
        "fahrt.datum_ende" to "Datum konce",
        "fahrt.vorwaerts" to
            "Konečný stav tachometru přesahuje začátek další jízdy (GoBD).",
        "fahrt.nur_pc" to
            "Jízda je uzamčena: změna platí v této aplikaci a v exportu z počítače – " +
            "telefony ji nepřevezmou (pravidlo mobilní aplikace).",
        "fahrt.titel" to "Upravit jízdu",
        "fahrt.datum" to "Datum",
        "fahrt.start" to "Začátek (HH:MM)",
        "fahrt.ende" to "Konec (HH:MM)",
        "fahrt.tacho_start" to "Tachometr začátek (%1\$s)",
        "fahrt.tacho_ende" to "Tachometr konec (%1\$s)",
        "fahrt.strecke" to "Vzdálenost (%1\$s)",
        "fahrt.kategorie" to "Kategorie",
        "fahrt.fahrer" to "Řidič",
        "fahrt.zweck" to "Účel cesty",
        "fahrt.partner" to "Obchodní partner",
        "fahrt.route" to "Trasa",
        "fahrt.start_adr" to "Počáteční adresa",
        "fahrt.ziel_adr" to "Cílová adresa",
        "fahrt.kat_h2w" to "Cesta do práce",
        "fahrt.kat_w2h" to "Cesta z práce",
        "fahrt.storniert" to "Stornované jízdy nelze upravovat.",
        "fahrt.ungueltig" to
            "Zkontrolujte zadání (platná čísla a časy, konec ne před začátkem).",
        "fahrt.km_warn" to
            "Rozdíl tachometru a vzdálenost si odporují (≥ 0,5 km).",
        "fahrt.trotzdem" to "Přesto uložit",
        "fahrt.rueckwaerts" to
            "Stav tachometru je před koncem předchozí jízdy (GoBD).",
        "fahrt.ueberlapp" to "Časový překryv s jinou jízdou (GoBD).",
        "fahrt.nachfest" to
            "Jízda je uzamčena – export uvede změnu jako „změna PO uzamčení“.",
        "flt.all" to "Vše",
        "flt.luecke" to "Mezera",
        "flt.all_drivers" to "Všichni řidiči",
        "flt.luecken_doku" to "%1\$d zdokumentovaných mezer v záznamu",
        "exp.fehlgeschlagen" to
            "Export se nezdařil. Časté příčiny: cílová složka je chráněna proti zápisu " +
            "nebo je soubor stále otevřen v Excelu. " +
            "Podrobnosti v protokolu chyb (Nastavení → Informace).",
        "trip_factor_label" to "km faktor",
        "disclaimer_full" to
            "BordLog je pomůcka pro zaznamenávání a uchovávání jízd a dokladů a nenahrazuje " +
            "daňové ani právní poradenství.\n\n" +
            "O tom, zda bude kniha jízd daňově uznána, rozhodují výhradně finanční orgány " +
            "podle předpisů a správní praxe příslušné země. Ty se mění a jsou vykládány " +
            "případ od případu. Úřední certifikace softwaru pro knihu jízd neexistuje. " +
            "Poskytovatel proto neručí za uznání vašich záznamů, za aktuálnost pokynů " +
            "specifických pro jednotlivé země uvedených v aplikaci ani za správnost údajů, " +
            "které zadáte. Automatické záznamy a hodnoty z nich odvozené mohou být nepřesné.\n\n" +
            "Za správnost, úplnost a včasné zaznamenání svých údajů, jakož i za jejich " +
            "uchovávání a zálohování odpovídáte vy. Zkontrolujte své zápisy před přenesením " +
            "do knihy jízd a před každým předložením třetím osobám.\n\n" +
            "Poskytovatel odpovídá bez omezení za úmysl a hrubou nedbalost a za škody vzniklé " +
            "z újmy na životě, těle nebo zdraví. Při běžné nedbalosti odpovídá pouze za " +
            "porušení podstatné smluvní povinnosti a to do výše předvídatelné škody typické " +
            "pro tento druh smlouvy. Jakákoli další odpovědnost je vyloučena.\n\n" +
            "Pokud účet vyprší, již zaznamenané údaje zůstanou čitelné, použitelné pro výkazy " +
            "a exportovatelné; do prodloužení jsou zablokovány pouze nové záznamy a změny. " +
            "Tento přístup je vyhrazen členům s rolí Admin; členové s rolí User přístup k účtu " +
            "jeho vypršením pozbývají. Poskytovatel žádná data nemaže. Pokud je však přístup " +
            "odebrán, užívání této aplikace na daném zařízení končí; samotné záznamy leží ve " +
            "Vašem vlastním úložišti a zůstávají Vám tam dostupné.\n\n" +
            "Verze Standalone je poskytována bezplatně jako licenční smlouva. Poskytovatel " +
            "může tuto bezplatnou nabídku kdykoli ukončit nebo ji nahradit placeným produktem. " +
            "Již zaznamenaná data v takovém případě zůstávají dostupná a exportovatelná; nové " +
            "záznamy jsou pak možné pouze v nástupnickém produktu.",
        "home_current" to "AKTUÁLNÍ",
        "veh_stats_section" to "KLÍČOVÉ ÚDAJE",
        "veh_stats_trips" to "Jízdy",
        "veh_stats_total" to "Celková vzdálenost",
        "logbook_business" to "Služební",
        "logbook_private" to "Soukromé",
        "fleet_title" to "Vozový park",
        "audit_field_tachostand" to "Stav tachometru",
        "ov.last" to "Poslední jízda",
        "ov.share" to "Služební podíl",
        "ov.time" to "Doba jízdy",
        "ov.commute" to "Cesta do práce",
        "logbook_period" to "OBDOBÍ",
        "logbook_total" to "Celkem",
        "logbook_locked" to "Uzamčeno",
        "logbook_locked_na" to "n/a",
        "logbook_locked_short" to "uzamčeno",
        "logbook_commute" to "Dojíždění",
        "logbook_gap_count" to "%1\$d mezera(y) v tachometru – zkontrolujte úplnost!",
        "logbook_gap_missing" to "%1\$s chybí v řetězci tachometru",
        "logbook_gap_tail" to
            "%1\$s na vozidle, ke kterým není žádná jízda",
        "logbook_gap_back" to "Pokles o %1\$s – tady něco nesedí",
        "logbook_gap_tap" to "Kliknutím zdokumentujete",
        "logbook_gap_ueberlappt" to
            "Dvě zaúčtované jízdy se v tomto období překrývají – nejprve vyjasněte časy.",
        "chk.no_purpose" to
            "%1\$d služebních jízd bez účelu. Účel je u služebních jízd povinný.",
        "chk.no_partner" to "%1\$d služebních jízd bez obchodního partnera.",
        "chk.gaps" to
            "%1\$s: %2\$d NEZDOKUMENTOVANÝCH mezer v řetězci tachometru, celkem %3\$s bez záznamu.",
        "chk.back" to
            "%1\$s: %2\$d poklesů stavu tachometru – tady něco nesedí.",
        "chk.tail" to
            "%1\$s: %2\$s na vozidle, ke kterým NENÍ žádná jízda (tachometr %3\$s, poslední jízda končí na %4\$s).",
        "chk.tail_ohne_fahrt" to
            "%1\$s: %2\$s na vozidle, aniž by byla kdy zaznamenána jízda (tachometr %3\$s, počáteční stav %4\$s).",
        "chk.late" to
            "%1\$d jízd bylo zaznamenáno až více než 7 dní po skončení jízdy.",
        "chk.gaps_doc" to "%1\$d zdokumentovaných mezer v záznamu.",
        "chk.conn" to
            "%1\$d jízd s přerušením spojení. Záznam u nich byl přerušen; stav tachometru " +
            "na konci jízdy může být příliš nízký.",
        "chk.titel" to "Čeho by si mohl kontrolor všimnout",
        "ref.laeuft_schon" to
            "Ještě běží operace – vyčkejte prosím.",
        "conn.wechsel_offen" to
            "Pozor: na tomto počítači byly ještě nepřenesené změny. Po změně vozového parku " +
            "již nepatří do nastavené složky a budou odloženy jako soubor .alt.",
        "conn.schreibt_noch" to
            "Právě probíhá zápis. Vozový park lze přepnout až po jeho dokončení – jinak by " +
            "probíhající změna náhle patřila do nové složky a byla by odložena.",
        "chk.waehrungen_gemischt" to
            "Tankování jsou zaznamenána v různých měnách – součet proto není vypovídající.",
        "chk.kraftstoff_wahl" to
            "Vyberte prosím vozidlo – přes všechna vozidla dohromady nemá spotřeba ani cena " +
            "za vzdálenost výpovědní hodnotu.",
        "chk.monatsverlauf" to "Měsíční průběh",
        "chk.nach_fahrer" to "Podle řidiče",
        "chk.nach_fahrzeug" to "Podle vozidla",
        "chk.menge" to "Množství",
        "chk.kosten" to "Náklady",
        "chk.verbrauch" to "Spotřeba",
        "chk.kosten_je" to "Náklady na %1\$s",
        "tyres_until" to "do %1\$s",
        "chk.disclaimer" to
            "Tyto pokyny jsou pomůckou pro vlastní kontrolu, nikoli právní či daňové poradenství. " +
            "O uznání knihy jízd rozhoduje výhradně finanční správa.",
        "chk.ok" to "Nebyly nalezeny žádné nesrovnalosti.",
        "chk.keine_fahrten" to "Žádné jízdy v evidenci.",
        "chk.partner_titel" to "Nejčastější obchodní partneři",
        "chk.keine_partner" to
            "Nejsou zaznamenáni žádní obchodní partneři.",
        "chk.kraftstoff_titel" to "Palivo a náklady",
        "chk.keine_tankungen" to
            "Nejsou zaznamenána žádná tankování.",
        "chk.kraftstoff_hinweis" to
            "Spotřeba a náklady na %1\$s mezi prvním a posledním tankováním. " +
            "První tankování určuje jen výchozí bod.",
        "chk.verbrauch_strecke" to
            "Spotřeba se počítá na %1\$s – jen úseky od plné nádrže k plné nádrži bez " +
            "označených chybných výpočtů.",
        "chk.keine_daten" to "Žádná data.",
        "logbook_gap_zeit" to
            "Časové údaje jsou přeházené – nejprve srovnejte časy, poté lze mezeru zdokumentovat.",
        "exit.busy_title" to "Ještě běží operace",
        "exit.busy_text" to
            "Právě probíhá zápis. Pokud nyní skončíte, změna se může ztratit nebo zůstat " +
            "nedokončená – u aktivace účtu i zaplacené místo.",
        "exit.busy_wait" to "Počkat",
        "exit.busy_anyway" to "Přesto ukončit",
        "exit.done_title" to "Operace je hotová",
        "exit.done_text" to
            "Zápis byl dokončen. Nyní můžete bezpečně ukončit program.",
        "exit.done_do" to "Ukončit",
        "logbook_gap_locked" to
            "Nejprve převezměte otevřený záznam – poté lze mezeru zdokumentovat.",
        "logbook_gap_back_hint" to
            "Pokles nelze zdokumentovat – zde je jedna vzdálenost navíc, nikoli méně.",
        "fahrt.km_widerspruch" to
            "Konec ≠ začátek + vzdálenost. Vymažte jedno z červených polí – přepočítá se.",
        "logbook_current_km" to "Aktuální stav tachometru",
        "logbook_cancelled_badge" to "STORNOVÁNO",
        "trips_gap_label" to "Žádná data",
        "trip_private_ride" to "Soukromá jízda",
        "trip_no_purpose" to "(bez účelu)",
        "trips_title" to "Jízdy",
        "logbook_empty" to "Žádné jízdy pro toto vozidlo.",
        "flt.all_vehicles" to "Všechna vozidla",
        "flt.all_years" to "Všechny roky",
        "reg.envelope" to
            "Pozvánka je nepoužitelná – zobrazte QR pozvánky na telefonu znovu a načtěte kód znovu.",
        "reg.btn" to "Aktivovat v registru",
        "reg.busy" to "Probíhá aktivace …",
        "reg.ok" to
            "Aktivováno – přístupové údaje byly převzaty.",
        "reg.window" to
            "Časové okno vypršelo: zobrazte prosím QR pozvánky na telefonu znovu a načtěte kód znovu.",
        "reg.slot" to
            "Na tomto místě je již aktivován jiný počítač (%s…).",
        "reg.denied" to "Registr odmítl (%s).",
        "reg.offline" to
            "Registr je momentálně nedostupný – zkuste to prosím později.",
        "reg.state" to "Aktivováno přes registr",
        "reg.seat" to "Místo",
        "reg.remove" to "Odhlásit tento počítač",
        "reg.revoked" to "Registr aktivaci ukončil (%s).",
        "reg.need_invite" to
            "Zatím neaktivováno – níže načtěte pozvánku z telefonu a aktivujte.",
        "log_title" to "PROTOKOL CHYB",
        "log_empty" to "Nezaznamenány žádné chyby.",
        "log_count" to "%1\$d zaznamenaných chyb",
        "log_last" to "Poslední: %1\$s",
        "log_show" to "Zobrazit protokol",
        "log_hide" to "Skrýt protokol",
        "log_share" to "Sdílet protokol",
        "log_clear" to "Vymazat protokol",
        "info_ai_notice" to
            "Tato aplikace byla vyvinuta s podporou umělé inteligence. Odborná rozhodnutí, " +
            "kontrola a odpovědnost náleží Example Software.",
        "set_language_section" to "JAZYK",
        "settings_units" to "Jednotky",
        "settings_unit_preset" to "Předvolba",
        "settings_unit_preset_custom" to "Vlastní",
        "unit_preset_metric" to "Metrické (km, l, l/100 km)",
        "unit_preset_us" to "US (mi, gal, mpg)",
        "unit_preset_uk" to "UK (mi, gal UK, mpg)",
        "unit_preset_kml" to "km/l (Japonsko, Brazílie, Indie)",
        "settings_unit_distance" to "Vzdálenost",
        "unit_km" to "Kilometry (km)",
        "unit_mi" to "Míle (mi)",
        "settings_unit_volume" to "Objem paliva",
        "unit_liter" to "Litry (l)",
        "unit_gal_us" to "US galony (gal)",
        "unit_gal_uk" to "UK galony (gal)",
        "settings_unit_cons_fuel" to "Spotřeba, spalovací",
        "ov.devices" to "%d zařízení · stav %s",
        "ov.older" to "+%d starších stavů",
        "sync.upload_fail" to
            "Nahrání se nezdařilo – změna je uložena místně a bude odeslána znovu při " +
            "příštím uložení nebo načtení.",
        "drivers_fab" to "Člen",
        "drivers_empty_title" to "Zatím žádní členové",
        "drivers_empty_sub" to
            "Přidejte členy svého vozového parku. Každou jízdu pak lze přiřadit řidiči — " +
            "finanční úřad to při více členech vyžaduje.",
        "driver_new" to "Nový člen",
        "driver_edit" to "Upravit člena",
        "driver_name" to "Jméno (povinné)",
        "driver_number" to "Osobní číslo (volitelné)",
        "driver_email" to "E-mail (volitelné)",
        "driver_webdav_url" to "Adresa WebDAV (server)",
        "driver_webdav_url_hint" to
            "Adresa serveru (…/dav/files/). Stejná pro všechny členy — předvyplněná při " +
            "vytváření; pro novou databázi ji zadejte zde.",
        "driver_webdav_user" to "Uživatelské jméno WebDAV",
        "driver_webdav_user_hint" to
            "Zadejte pouze uživatelské jméno — adresu serveru určuje správce a doplní se automaticky.",
        "driver_webdav_full_address" to "Adresa: %1\$s",
        "driver_remove_title" to "Odebrat %1\$s?",
        "driver_remove_text" to
            "Člen zmizí ze seznamu a ze všech výběrů. Nové jízdy mu již nelze přiřadit.\n\n" +
            "Jeho stávající jízdy zůstanou v plném rozsahu zachovány a přiřazeny jemu, i v " +
            "exportu. GoBD to vyžaduje: kniha jízd, ze které by řidič později zmizel, by byla " +
            "neúplná.\n\nOdebrání můžete vrátit zpět v seznamu členů.",
        "driver_remove_confirm" to "Odebrat",
        "driver_remove_webdav" to
            "Pozor: přístup k serveru zůstává otevřený. Účet WebDAV nebo heslo aplikace tohoto " +
            "člena je nutné na serveru smazat ručně — jinak jeho zařízení nadále dosáhne na " +
            "data vozového parku.",
        "admin_badge" to "ADMIN",
        "admin_title" to "Administrátor",
        "admin_hint" to
            "Může spravovat vozový park a členy a přiřazovat vozidla",
        "admin_last_hint" to "Poslední administrátor — nelze odebrat",
        "admin_last_error" to "Posledního administrátora nelze odebrat",
        "common_save" to "Uložit",
        "common_cancel" to "Zrušit",
        "seats_title" to "Členské licence",
        "seat_none_assigned" to "Zatím nepřiřazeno",
        "sync.live_fail" to
            "Neuloženo – aktuální stav ze serveru není momentálně dostupný. Zkuste to znovu.",
        "sync.stand_anders" to
            "Neuloženo – aktuální stav na serveru se mezitím změnil. Načtěte znovu a zkuste to znovu.",
        "kader.no_clear" to
            "Jednou nastavené pole lze přes synchronizaci pouze změnit, ne vymazat.",
        "driver_webdav_login_taken" to
            "Tento přístup WebDAV už patří jinému členovi. Přístup lze přiřadit pouze jednou — " +
            "vytvořte pro každou osobu vlastní účet WebDAV.",
        "driver_remove_self" to
            "Člen propojený s tímto zařízením se nemůže odebrat sám.",
        "driver_remove_last_admin" to "Posledního administrátora nelze odebrat.",
        "kader.suche" to "Hledat (jméno nebo osobní číslo)",
        "kader.qr_braucht_sitz" to
            "Pro QR pozvánky potřebuje člen přiřazenou členskou licenci – přiřazení zatím " +
            "probíhá na telefonu správce.",
        "kader.mail_senden" to "Odeslat e-mailem",
        "kader.qr_speichern" to "Uložit QR jako obrázek",
        "mail.subject" to
            "Váš přístup k digitální knize jízd „%1\$s“",
        "mail.body" to
            "Dobrý den, %1\$s,\n\npro digitální knihu jízd „%2\$s“ byl pro Vás zřízen přístup. " +
            "V příloze naleznete Váš osobní zvací QR kód.\n\nJak si přístup nastavíte:\n" +
            "1. Nainstalujte si aplikaci „BordLog“ na služební telefon.\n" +
            "2. Otevřete aplikaci, zvolte „Vytvořit účet“ a naskenujte přiložený QR kód. " +
            "Případně vložte níže uvedený zvací kód.\n" +
            "3. Poté si nastavte své osobní heslo k serveru. Z bezpečnostních důvodů není " +
            "součástí této pozvánky.\n\nVáš zvací kód:\n%3\$s\n\n" +
            "V případě dotazů se obraťte na správu vozového parku.\n\nS pozdravem\n%2\$s",
        "driver_invite_qr" to "Zobrazit pozvánku QR",
        "driver_invite_qr_title" to "Pozvánka pro %1\$s",
        "driver_invite_qr_hint" to
            "Naskenujte v BordLogu: Nastavení → Moje účty → Skenovat QR kód (na novém zařízení " +
            "přímo na aktivační stránce). Heslo v kódu není — člen zadá své vlastní.",
        "seat_assigned_badge" to "Licence přidělena",
        "seat_bound_badge" to "Zařízení přiřazeno",
        "seat_free_row" to "Volná členská licence",
        "seat_free_row_sub" to "Klepnutím přidáte člena",
        "seat_free_badge" to "Licence volná",
        "seat_taken_row" to "Obsazená členská licence",
        "seat_taken_row_sub" to "Jméno dorazí s první synchronizací",
        "seat_taken_badge" to "Obsazeno",
        "kader.code_kopieren" to "Kopírovat kód",
        "kader.kein_platz" to
            "Žádné volné místo – členskou licenci dokupte v telefonu (zpoplatněno).",
        "kader.handy_pruefen" to
            "Zkontrolujte přístup na telefonu – bez aktivně vázaného telefonu nemá PC oprávnění k účtu.",
        "archive_title" to "Archiv",
        "archive_drivers_section" to "ODEBRANÍ ČLENOVÉ",
        "archive_empty_title" to "Archiv je prázdný",
        "archive_empty_sub" to
            "Sem se ukládají archivovaná vozidla a odebraní členové. Jejich data zůstávají " +
            "z důvodů GoBD zachována a lze je odsud obnovit.",
        "home_archive_sub" to "Archivovaná vozidla a odebraní členové",
        "drivers_restore" to "Znovu zařadit",
        "drivers_delete_forever" to "Trvale smazat",
        "drivers_delete_title" to "Trvale smazat %1\$s?",
        "drivers_delete_text" to
            "Na tohoto člena neukazuje ani jedna jízda, takže jej lze odebrat, aniž by cokoli " +
            "zůstalo viset.\n\nZáznam zcela zmizí a nelze jej obnovit. Protokol změn si " +
            "ponechá poznámku, že existoval a kdy byl smazán.",
        "drivers_delete_text_trips" to
            "Záznam člena bude smazán. Ukazuje na něj %1\$d jízd — jejich jméno řidiče se " +
            "předtím zapíše přímo do jízdy.\n\nKniha jízd a export nadále zobrazují jméno. " +
            "Co se ztratí: osobní číslo, e-mail a propojení zařízení; jméno již později nelze " +
            "opravit.\n\nToto nelze vzít zpět.",
        "drivers_former_hint" to
            "Již nelze vybrat · jízdy zůstávají zachovány",
        "drivers_former_hint_trips" to
            "%1\$d jízd · jméno zůstane při smazání zachováno",
        "drivers_delete_failed" to "Smazání není možné.",
        "archive_vehicles_section" to "ARCHIVOVANÁ VOZIDLA",
        "fleet_archive_hint" to
            "V archivu · již ne v knize jízd · data zůstávají zachována",
        "fleet_from_archive" to "Z archivu",
        "logbook_vehicle_archived_suffix" to "(vyřazeno)",
        "ov.from" to "Od",
        "ov.to" to "Do",
        "ov.all_time" to "Celé období",
        "fleet_no_gobd_badge" to "Není v souladu s GoBD",
        "veh.suche" to "Hledat (SPZ, model nebo palivo)",
        "veh.bt" to "Identifikátor Bluetooth",
        "veh.delete" to "Smazat vozidlo",
        "veh.delete_title" to "Smazat vozidlo trvale?",
        "veh.delete_text" to
            "Na toto vozidlo neodkazuje žádná jízda ani tankování – lze je proto smazat beze " +
            "zbytku. Tuto akci nelze vrátit zpět.",
        "veh_new" to "Nové vozidlo",
        "veh_edit" to "Upravit vozidlo",
        "veh_plate" to "SPZ",
        "veh_fuel" to "Palivo",
        "veh_mileage" to "Aktuální stav tachometru (%1\$s)",
        "veh_required" to "SPZ a název jsou povinné",
        "veh_admin_only" to "Vozidla mohou upravovat pouze administrátoři",
        "veh_plate_taken" to
            "Tuto SPZ již nese aktivní vozidlo. Nejprve vyřaďte to staré.",
        "veh_err_mileage_below_booked" to
            "Stav kilometrů nesmí být nižší než stav již zaznamenaný v knize jízd (%1\$s).",
        "veh_factor_title" to "Korekční faktor km",
        "veh_factor_auto" to "Automaticky: %1\$s (z %2\$d oprav)",
        "veh_factor_pending" to "– zatím není aktivní, platí 1,0",
        "veh_factor_manual_label" to "Ručně (prázdné = automaticky)",
        "veh_factor_applied" to "Použito na nové jízdy: %1\$s",
        "veh_factor_invalid" to
            "Ruční faktor km je nečitelný – povoleno je číslo od 0,5 do 2,0 (prázdné = automaticky)",
        "veh_archive" to "Vyřadit vozidlo",
        "veh_archive_title" to "Vyřadit %1\$s?",
        "veh_archive_text" to
            "Vozidlo zmizí ze všech výběrů a jeho propojení Bluetooth již nespouští záznam.\n\n" +
            "Jízdy, tankování a kniha jízd zůstávají v plném rozsahu zachovány, i v exportu. " +
            "Vyřazení lze vrátit zpět ve vozovém parku. Pokud bude SPZ později znovu přidělena, " +
            "toto vozidlo již nelze vrátit.",
        "veh_regime_section" to "Daňový režim (země)",
        "veh_regime_pick" to "Vybrat zemi",
        "veh_regime_recognized" to
            "Splňuje požadavky na vedení záznamů pro %1\$s.",
        "veh_regime_not_recognized" to
            "V %1\$s není kniha jízd uznávaným způsobem prokazování; BordLog slouží jako dobrovolný záznam.",
        "veh_gobd_section" to "SHODA S GoBD",
        "veh_gobd_on" to "Režim GoBD aktivní",
        "veh_gobd_off" to "Režim GoBD vypnutý",
        "veh_gobd_on_hint" to
            "Jízdy se uzamykají 7 dní po skončení. Pozdější změna je možná jen přes opravný " +
            "kanál správce, v dokladu je jako taková vyznačena a zůstává dohledatelná. " +
            "Jen tak je kniha jízd použitelná pro finanční úřad.",
        "veh_gobd_off_hint" to
            "Všechny jízdy tohoto vozidla zůstávají neomezeně upravitelné. " +
            "Nelze předložit finančnímu úřadu.",
        "veh_gobd_off_since" to "Vypnuto dne %1\$s",
        "veh_gobd_warn_title" to "Vypnout režim GoBD?",
        "veh_gobd_warn_text" to
            "Všechny jízdy tohoto vozidla pak budou neomezeně upravitelné — včetně těch již " +
            "uzamčených.\n\n" +
            "Toto nelze vzít zpět: minulé období již nelze vrátit do stavu v souladu s GoBD. " +
            "Pro knihu jízd, kterou chcete předložit finančnímu úřadu, byste museli vytvořit " +
            "nové vozidlo a začít znovu.\n\n" +
            "Pro čistě soukromou knihu jízd to nevadí.",
        "veh_gobd_warn_confirm" to "Vypnout",
        "veh_gobd_reenable_blocked" to
            "Režim GoBD nelze zpětně znovu zapnout (znamenalo by to tvrdit shodu, kterou " +
            "období vypnutí nikdy nemělo). Chcete-li toto vozidlo opět vést v souladu s GoBD, " +
            "vyřaďte je a vytvořte nové — dosavadní jízdy zůstanou zachovány jako doklad mimo GoBD.",
        "fleet_archived_section" to "VYŘAZENÁ VOZIDLA",
        "fleet_archived_hint" to
            "Mimo provoz · jízdy zůstávají zachovány",
        "fleet_archived_hint_nodata" to
            "Žádné jízdy, žádná tankování · lze smazat",
        "fleet_empty_title" to "Zatím žádné vozidlo",
        "fleet_empty_sub" to
            "Přidejte své první vozidlo, aby BordLog mohl automaticky zaznamenávat jízdy.",
        "veh_model" to "Model / název",
        "fleet_fab" to "Vozidlo",
        "fleet_restore" to "Vrátit do provozu",
        "fleet_delete_forever" to "Trvale smazat",
        "fleet_delete_title" to "Trvale smazat %1\$s?",
        "fleet_delete_text" to
            "Na toto vozidlo neukazuje ani jedna jízda ani tankování — lze jej odebrat, aniž " +
            "by cokoli zůstalo viset.\n\nZáznam zcela zmizí, včetně sad pneumatik, a nelze jej " +
            "obnovit. Protokol změn si ponechá poznámku, že vozidlo existovalo.\n\n" +
            "Vozidlo s jízdami nelze smazat, pouze vyřadit: kniha jízd se vede podle vozidla — " +
            "bez ní by jeho jízdy přestaly být záznamy.",
        "fleet_to_archive" to "Do archivu",
        "fleet_no_active_hint" to
            "Nezůstalo žádné aktivní vozidlo — vraťte jedno do provozu, jinak nelze zaznamenávat jízdy.",
        "veh_archive_last" to "Poslední aktivní vozidlo nelze vyřadit.",
        "med.photo" to "Fotografie vozidla",
        "med.front" to "Přední strana",
        "med.back" to "Zadní strana",
        "med.pick" to "Vybrat obrázek",
        "med.save" to "Uložit obrázek",
        "med.loading" to "Načítání …",
        "veh_photo_add" to "Vybrat obrázek",
        "veh_photo_none" to "Zatím žádný obrázek",
        "veh_photo_replace" to "Nahradit",
        "veh_reg_doc" to "Technický průkaz",
        "veh_photo_fetch_failed" to
            "Na serveru je obrázek tohoto vozidla, ale toto zařízení k němu nemá přístup. " +
            "Obvykle není složka pro účtenky sdílena s tímto účtem.",
        "veh_photo_no_target" to
            "Není nastavena složka pro doklady — obrázek je uložen jen v tomto zařízení. " +
            "Ostatní ho uvidí teprve tehdy, až bude v Nastavení → Moje účty nastavena složka pro doklady.",
        "veh.sort" to "Řazení",
        "tyres_section" to "PNEUMATIKY",
        "tyres_none" to "Žádná sada pneumatik nezaznamenána",
        "tyres_since" to "Namontováno od %1\$s",
        "tyres_change" to "Zaznamenat výměnu pneumatik",
        "tyres_change_title" to "Výměna pneumatik",
        "tyres_change_hint" to
            "Od nynějška každá jízda tohoto vozidla probíhá na nové sadě. Dřívější jízdy " +
            "zůstávají přiřazeny té staré.",
        "tyres_summer" to "Letní", "tyres_winter" to "Zimní", "tyres_allseason" to "Celoroční",
        "tyres_name" to "Název (např. Michelin CrossClimate 2 205/55 R16)",
        "tyres_mount" to "Namontovat",
        "tyres_size_front" to "Rozměr pneumatik přední náprava",
        "tyres_size_rear" to "Rozměr pneumatik zadní náprava",
        "med.rotate_left" to "Otočit doleva",
        "med.rotate_right" to "Otočit doprava",
        "med.rotate_save" to "Uložit otočené",
        "sec.locked_title" to "BordLog Administration je uzamčena",
        "sec.unlock" to "Odemknout",
        "sec.wrong" to "Nesprávné heslo",
        "sec.on_hint" to
            "Aplikace je uzamčena heslem a při spuštění se na ně ptá.",
        "sec.off_hint" to
            "Aplikace se otevře bez hesla. Nastavte je, pokud nikdo jiný na tomto počítači " +
            "nemá vidět data knihy jízd.",
        "sec.current" to "Aktuální heslo",
        "sec.enable" to "Zapnout zámek",
        "sec.change" to "Změnit heslo",
        "sec.disable" to "Vypnout zámek",
        "sec.saved" to "Uloženo.",
        "sec.disabled" to "Zámek vypnut.",
        "sec.limit" to
            "Zámek chrání před pohledem na obrazovku – nic nešifruje. Zapamatované heslo k " +
            "serveru, protokol chyb a uložené obrázky zůstávají v profilu uživatele Windows. " +
            "Kdo má přístup k vašemu účtu Windows, dostane se k nim.",
        "security_lock_section" to "ZÁMEK APLIKACE",
        "security_password" to "Heslo",
        "security_set_password" to "Nastavit heslo aplikace",
        "security_password_repeat" to "Zopakovat heslo",
        "security_password_mismatch" to "Hesla se neshodují",
        "conn.need_pass" to
            "Heslo se neukládá – zadejte je prosím (nebo zvolte „Zapamatovat heslo“).",
        "ref.suche" to "Hledat (vozidlo, čerpací stanice nebo řidič)",
        "ref.beleg" to "Doklad",
        "ref.zeitraum" to "Období",
        "ref.summe" to "Celkem",
        "ref.menge" to "Celkové množství",
        "refuel_title" to "Tankování",
        "refuel_empty_title" to
            "Zatím nezaznamenáno žádné tankování",
        "refuel_empty_sub" to
            "Vyfoťte účtenku — cena, množství a datum se přečtou automaticky.",
        "refuel_edit" to "Tankování",
        "refuel_liters" to "Množství (%1\$s)",
        "refuel_total" to "Celková částka (%1\$s)",
        "refuel_ppl" to "Cena za %1\$s (%2\$s)",
        "refuel_mileage" to "Tachometr (%1\$s)",
        "refuel_station" to "Čerpací stanice (volitelné)",
        "refuel_station_addr" to "Adresa čerpací stanice (volitelné)",
        "refuel_datetime" to "Datum/čas",
        "refuel_full_tank" to "Natankováno do plna",
        "refuel_partial_badge" to "Částečné tankování",
        "refuel_created_by" to "Zadal: %1\$s",
        "refuel_receipt_open" to "Otevřít účtenku",
        "veh_stats_consumption" to "Průměrná spotřeba",
        "logbook_period_year" to "Celý rok",
        "ref.keine_treffer" to "Žádná tankování pro tento filtr",
        "ref.beleg_fehlt" to
            "Doklad je na serveru, ale nepodařilo se jej načíst. Zkontrolujte připojení a " +
            "přístup ke složce dokladů.",
        "ref.fehlberechnung" to "Chybný výpočet",
        "ref.fb_markieren" to "Označit jako chybný výpočet",
        "ref.fb_aufheben" to "Zrušit označení",
        "sec.cache_titel" to "Mezipaměť obrázků",
        "sec.cache_text" to
            "Zobrazené fotografie vozidel, technické průkazy a doklady o tankování zůstávají " +
            "uloženy lokálně pro rychlé zobrazení (%1\$s ve %2\$d souborech).",
        "sec.cache_leeren" to "Vymazat mezipaměť",
        "sec.cache_leer" to "Mezipaměť je prázdná.",
        "ref.speichern_fehl" to
            "Neuloženo – místní chyba zápisu. Zkuste to znovu.",
        "err.upload_nichts" to
            "Soubor se nepodařilo nahrát. Nic nebylo uloženo – zkuste to znovu.",
        "sync.auto_fehl" to
            "Automatická synchronizace selhala – nový pokus každou minutu. Zobrazen je " +
            "poslední úspěšný stav.",
        "sync.auto_401" to
            "Přihlášení odmítnuto – automatická synchronizace je pozastavena. Zkontrolujte " +
            "přístupové údaje v nastavení a připojte se znovu.",
        "sync.upload_haengt" to
            "Vaše změny se nepodařilo zapsat na server – nový pokus každou minutu.",
        "sync.paket_unlesbar" to
            "Alespoň jeden balíček zařízení se nepodařilo přečíst. Zobrazená data jsou " +
            "neúplná – ve výkazech a dokladech chybí jízdy a každá změna vychází z tohoto " +
            "neúplného stavu. Podrobnosti najdete v protokolu chyb.",
        "sync.unvollstaendig" to
            "Alespoň jeden balíček zařízení se nepodařilo přečíst. Dokud jsou data neúplná, " +
            "nic se nezapisuje – změna na tomto základě by při příští synchronizaci vytlačila " +
            "novější data chybějícího zařízení. Načtěte znovu, jakmile server odpoví úplně.",
        "exp.gespeichert" to "Export uložen: %1\$s",
        "exp.fahrzeug" to "Pro export nejprve vyberte vozidlo.",
        "logbook_export" to "Export",
        "logbook_no_gobd_title" to "Není v souladu s GoBD",
        "logbook_export_no_gobd_text" to
            "Tato kniha jízd není vedena v souladu s GoBD a nelze ji předložit finančnímu " +
            "úřadu. Export je odpovídajícím způsobem označen — v názvu souboru, v záhlaví " +
            "souboru a v každém řádku.",
        "logbook_export_anyway" to "Přesto exportovat",
        "logbook_export_failed" to
            "Export selhal. Nejčastější příčinou je nedostatek volného místa v telefonu. " +
            "Podrobnosti najdete v nastavení pod „Protokol chyb“.",
        "nav.overview" to "Přehled",
        "nav.logbook" to "Kniha jízd",
        "nav.analysis" to "Analýza",
        "nav.checks" to "Kontrolní upozornění",
        "nav.settings" to "Nastavení",
        "app.role" to "Administrace",
        "top.state" to "%d balíček(ů) zařízení, stav %s",
        "btn.reload" to "Znovu načíst",
        "load.running" to "Kniha jízd se načítá …",
        "load.none" to "Zatím nejsou načtena žádná data.",
        "btn.setup" to "Nastavit připojení",
        "err.load" to "Chyba při načítání",
        "btn.conn_check" to "Zkontrolovat připojení",
        "lock.title" to "Vyžadována aktivace",
        "lock.hint" to
            "Tato aplikace je určena administrátorům Enterprise. Pro aktivaci načtěte v " +
            "nastavení pozvánku z telefonu a zvolte „Aktivovat v registru“.",
        "lock.abgelaufen" to
            "Účet vypršel. Čtení a export zůstávají možné, změny až po prodloužení.",
        "lic.title" to "Účet",
        "inv.title" to "Pozvánka",
        "inv.hint" to
            "Pozvánka z aplikace BordLog přenese přístupové údaje. Vložte kód nebo načtěte obrázek QR.",
        "inv.field" to "Kód pozvánky",
        "inv.btn_apply" to "Použít",
        "inv.btn_qr" to "Načíst obrázek QR …",
        "inv.ok_v3" to
            "Rozpoznána šifrovaná pozvánka (místo %s). Dešifrování proběhne při aktivaci v registru.",
        "inv.ok_legacy" to
            "Pozvánka použita – přístupové údaje byly vyplněny.",
        "inv.bad" to "Neplatný kód pozvánky BordLog.",
        "inv.qr_bad" to "V obrázku nebyl nalezen žádný QR kód.",
        "lang.title" to "Jazyk",
        "lang.hint" to "Jazyk zobrazení aplikace.",
        "conn.srv.title" to "Připojení k vlastnímu serveru",
        "conn.srv.hint" to
            "Aplikace pracuje se stejnou složkou, kterou synchronizuje aplikace BordLog. " +
            "Čte celý datový soubor; zapisuje výhradně vlastní balíček zařízení tohoto počítače.",
        "conn.url" to "Adresa WebDAV",
        "conn.user" to "Uživatelské jméno",
        "conn.pass" to "Heslo",
        "conn.pass_hint" to
            "Doporučení: vytvořte si samostatné heslo aplikace, nepoužívejte hlavní účet.",
        "conn.base" to "Základní složka",
        "conn.base_hint" to
            "Starší instalace používají „TrakTi“ místo „BordLog“.",
        "conn.remember" to
            "Zapamatovat heslo (uloženo nešifrovaně v profilu uživatele Windows)",
        "conn.connect" to "Připojit a načíst",
        "conn.busy" to "Připojování …",
        "loading" to "Načítání …",
        "settings_title" to "Nastavení",
        "set_menu_profile" to "Moje účty",
        "set_menu_profile_sub" to "Aktivace a správa účtů",
        "drivers_title" to "Členové",
        "home_drivers_sub" to "Přidat členy, jmenovat administrátory",
        "set_menu_security" to "Soukromí a zabezpečení",
        "set_menu_security_sub" to "Zámek aplikace heslem",
        "set_menu_language" to "Jazyk a jednotky",
        "set_menu_info" to "Info",
        "set_version" to "Verze %1\$s (%2\$d)",
        "set_menu_imprint" to "Tiráž",
        "set_menu_imprint_sub" to "Označení poskytovatele podle čl. 5 DDG",
        "common_back" to "Zpět",
        "imprint_legal_basis" to "ÚDAJE PODLE ČL. 5 DDG",
        "imprint_vat_label" to "DIČ PRO ÚČELY DPH",
        "imprint_contact_label" to "KONTAKT",
        "disclaimer_title" to "Vyloučení odpovědnosti",
    )
}
