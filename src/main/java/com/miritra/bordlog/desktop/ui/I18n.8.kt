package com.miritra.bordlog.desktop.ui

/**
 * Holds the user-interface texts for one language as a map from string key to display text, built
 * in a private function. Only members of this class can read the table directly. Screens are
 * expected to go through a key; a key absent from the map is simply not a map entry.
 */
class I18n {

    /**
     * Builds the Italian table as key-to-text pairs. It is an expression-bodied function, not a
     * stored property, so every call evaluates the whole mapOf again and returns a new map. A
     * caller that looks up texts often should keep the result rather than call this per lookup.
     * mapOf keeps insertion order when iterated, and when a key appears twice the later pair
     * silently replaces the earlier one. A new entry that reuses an existing key therefore
     * overwrites that text without any error. Keys are matched by exact spelling, and the table
     * mixes dotted keys ("reg.ok") with underscore keys ("reg_…" does not exist, "settings_title"
     * does). A lookup must use the spelling that appears here, not one derived from a neighbouring
     * key.
     */
    private fun tabelleIt(): Map<String, String> = mapOf(
        "app.role" to "Amministrazione",
        "nav.overview" to "Panoramica",
        "nav.logbook" to "Registro di viaggio",
        "nav.analysis" to "Analisi",
        "nav.checks" to "Avvisi di verifica",
        "nav.settings" to "Impostazioni",

        "top.state" to "%d pacchetto/i dispositivo, al %s",
        "btn.reload" to "Ricarica",
        "load.running" to "Caricamento del registro …",
        "load.none" to "Nessun dato ancora caricato.",
        "btn.setup" to "Configura connessione",
        "err.load" to "Errore di caricamento",
        "btn.conn_check" to "Verifica connessione",

        "loading" to "Caricamento …",

        "lic.title" to "Account",
        "lock.title" to "Attivazione richiesta",
        "lock.hint" to "Questa app è riservata agli amministratori Enterprise. Per attivarla, importare nelle impostazioni l'invito dal telefono e scegliere «Attiva nel registro».",
        "lock.abgelaufen" to "L’account è scaduto. Lettura ed esportazione restano possibili; le modifiche solo dopo il rinnovo.",

        "lang.title" to "Lingua",
        "lang.hint" to "Lingua dell'interfaccia.",

        "settings_title" to "Impostazioni",
        "set_menu_profile" to "I miei account",
        "set_menu_profile_sub" to "Attivare e gestire gli account",
        "set_menu_security" to "Privacy e sicurezza",
        "set_menu_security_sub" to "Blocco dell’app con password",
        "set_menu_language" to "Lingua e unità",
        "set_menu_info" to "Info",
        "set_version" to "Versione %1\$s (%2\$d)",
        "set_menu_imprint" to "Note legali",
        "set_menu_imprint_sub" to "Identificazione del prestatore ai sensi dell’art. 5 DDG",
        "common_back" to "Indietro",

        "imprint_legal_basis" to "DATI AI SENSI DELL’ART. 5 DDG",
        "imprint_vat_label" to "PARTITA IVA",
        "imprint_contact_label" to "CONTATTI",
        "disclaimer_title" to "Esclusione di responsabilità",
        "disclaimer_full" to """
BordLog è uno strumento per registrare e conservare viaggi e giustificativi e non sostituisce una consulenza fiscale o legale.

Se un libretto di viaggio venga riconosciuto ai fini fiscali lo decidono unicamente le autorità fiscali secondo le norme e la prassi amministrativa del rispettivo Paese. Queste cambiano e vengono interpretate caso per caso. Non esiste alcuna certificazione ufficiale per i software di libretto di viaggio. Il fornitore non garantisce pertanto il riconoscimento delle Sue registrazioni, l’attualità delle indicazioni specifiche per Paese contenute nell’app, né la correttezza dei dati da Lei inseriti. Le registrazioni automatiche e i valori da esse derivati possono essere imprecisi.

Lei è responsabile della correttezza, della completezza e della tempestività delle Sue registrazioni, nonché della loro conservazione e del loro salvataggio. Verifichi i Suoi dati prima di inserirli nel libretto di viaggio e prima di presentarli a terzi.

Il fornitore risponde illimitatamente per dolo e colpa grave nonché per danni derivanti da lesioni alla vita, all’integrità fisica o alla salute. In caso di colpa lieve risponde soltanto per la violazione di un obbligo contrattuale essenziale e nei limiti del danno prevedibile e tipico del contratto. Ogni ulteriore responsabilità è esclusa.

Se un account scade, le registrazioni già acquisite restano leggibili, analizzabili ed esportabili; fino al rinnovo sono bloccati esclusivamente nuovi inserimenti e modifiche. Questo accesso è riservato ai membri con il ruolo Admin; i membri con il ruolo User perdono l'accesso all'account con la scadenza. Il fornitore non cancella alcun dato. Se invece un accesso viene revocato, l'utilizzo di questa applicazione termina sul dispositivo interessato; le registrazioni stesse si trovano nella Sua memoria e Le restano accessibili.

La versione Standalone è fornita gratuitamente come contratto di licenza. Il fornitore può interrompere questa offerta gratuita in qualsiasi momento o sostituirla con un prodotto a pagamento. I dati già registrati restano in tal caso disponibili ed esportabili; nuove registrazioni sono poi possibili solo con il prodotto successore.
""".trim(),

        "inv.title" to "Invito",
        "inv.hint" to "L'invito dall'app BordLog trasferisce i dati di accesso. Incollare il codice o caricare l'immagine del QR.",
        "inv.field" to "Codice di invito",
        "inv.btn_apply" to "Applica",
        "inv.btn_qr" to "Carica immagine QR …",
        "inv.ok_v3" to "Invito cifrato riconosciuto (posto %s). La decifratura seguirà con l'attivazione nel registro.",
        "inv.ok_legacy" to "Invito applicato – i dati di accesso sono stati inseriti.",
        "inv.bad" to "Codice di invito BordLog non valido.",
        "inv.qr_bad" to "Nessun codice QR trovato nell'immagine.",

        "conn.srv.title" to "Connessione al proprio server",
        "conn.srv.hint" to
            "L’app lavora sulla stessa cartella sincronizzata dall’app BordLog. Legge l’intero insieme di dati; scrive esclusivamente il pacchetto dispositivo di questo computer.",
        "conn.url" to "Indirizzo WebDAV",
        "conn.user" to "Nome utente",
        "conn.pass" to "Password",
        "conn.pass_hint" to "Consiglio: creare una password per app dedicata, non usare l'account principale.",
        "conn.base" to "Cartella di base",
        "conn.base_hint" to "Le installazioni più vecchie usano «TrakTi» invece di «BordLog».",
        "conn.remember" to "Ricorda password (salvata non cifrata nel profilo utente di Windows)",
        "conn.connect" to "Connetti e carica",
        "conn.busy" to "Connessione …",
        "conn.need_pass" to "La password non viene memorizzata: inseriscila (o seleziona «Ricorda password»).",
        "conn.wechsel_offen" to "Attenzione: su questo computer c'erano ancora modifiche non trasmesse. Con il cambio di flotta non appartengono più alla cartella impostata e vengono messe da parte come file .alt.",
        "conn.schreibt_noch" to "È in corso una scrittura. La flotta può essere cambiata solo al termine, altrimenti la modifica in corso apparterrebbe improvvisamente alla nuova cartella e verrebbe messa da parte.",

        "reg.state" to "Attivato tramite il registro",
        "reg.seat" to "Posto",
        "reg.remove" to "Disiscrivere questo computer",
        "reg.revoked" to "Il registro ha terminato l'attivazione (%s).",
        "reg.need_invite" to "Non ancora attivato – importare sotto l'invito dal telefono e attivare.",

        // ---------------------------------------------------------------
        // Registro errori.
        // ---------------------------------------------------------------
        "log_title" to "REGISTRO ERRORI",
        "log_empty" to "Nessun errore registrato.",
        "log_count" to "%1\$d errori registrati",
        "log_last" to "Ultimo: %1\$s",
        "log_show" to "Mostra registro",
        "log_hide" to "Nascondi registro",
        "log_share" to "Condividi registro",
        "log_clear" to "Cancella registro",

        // ---------------------------------------------------------------
        // Informativa: nota AI nelle info app.
        // ---------------------------------------------------------------
        "info_ai_notice" to "Questa app è stata sviluppata con il supporto dell’intelligenza artificiale. Le decisioni tecniche, la verifica e la responsabilità sono di Example Software.",

        // ---------------------------------------------------------------
        // Unità di misura (schermata Lingua e unità): preimpostazione +
        // scelta fine a parte.
        // ---------------------------------------------------------------
        "set_language_section" to "LINGUA",
        "settings_units" to "Unità",
        "settings_unit_preset" to "Preimpostazione",
        "settings_unit_preset_custom" to "Personalizzato",
        "unit_preset_metric" to "Metrico (km, l, l/100 km)",
        "unit_preset_us" to "USA (mi, gal, mpg)",
        "unit_preset_uk" to "UK (mi, gal UK, mpg)",
        "unit_preset_kml" to "km/l (Giappone, Brasile, India)",
        "settings_unit_distance" to "Distanza",
        "unit_km" to "Chilometri (km)",
        "unit_mi" to "Miglia (mi)",
        "settings_unit_volume" to "Quantità di carburante",
        "unit_liter" to "Litri (l)",
        "unit_gal_us" to "Galloni USA (gal)",
        "unit_gal_uk" to "Galloni UK (gal)",
        "settings_unit_cons_fuel" to "Consumo, termico",

        "ov.devices" to "%d dispositivi · al %s",
        "ov.older" to "+%d stati più vecchi",

        // ---------------------------------------------------------------
        // Sincronizzazione.
        // ---------------------------------------------------------------
        "sync.upload_fail" to "Caricamento non riuscito: la modifica è salvata localmente e verrà inviata di nuovo al prossimo salvataggio o caricamento.",

        // ---------------------------------------------------------------
        // Membri.
        // ---------------------------------------------------------------
        "drivers_title" to "Membri",
        "home_drivers_sub" to "Aggiungere membri, nominare admin",
        "drivers_fab" to "Membro",
        "drivers_empty_title" to "Ancora nessun membro",
        "drivers_empty_sub" to "Aggiungi i membri della tua flotta. Ogni viaggio potrà essere assegnato a un conducente — il fisco lo richiede con più membri.",
        "driver_new" to "Nuovo membro",
        "driver_edit" to "Modifica membro",
        "driver_name" to "Nome (obbligatorio)",
        "driver_number" to "Matricola (opzionale)",
        "driver_email" to "E-mail (opzionale)",
        "driver_webdav_url" to "URL WebDAV (server)",
        "driver_webdav_url_hint" to "Indirizzo del server (…/dav/files/). Uguale per tutti i membri: precompilato alla creazione; per un nuovo database, inseriscilo qui.",
        "driver_webdav_user" to "Nome utente WebDAV",
        "driver_webdav_user_hint" to "Inserisci solo il nome utente: l'indirizzo del server è definito dall'amministratore e aggiunto automaticamente.",
        "driver_webdav_full_address" to "Indirizzo: %1\$s",
        "driver_remove_title" to "Rimuovere %1\$s?",
        "driver_remove_text" to
            "Il membro scompare dall'elenco e da tutti gli elenchi di selezione. Non gli si potranno più assegnare nuovi viaggi.\n\n" +
            "I suoi viaggi esistenti restano integri e assegnati a lui, anche nell'esportazione. Lo impongono le GoBD: un libretto da cui un conducente sparisce a posteriori sarebbe incompleto.\n\n" +
            "La rimozione può essere annullata nell'elenco dei membri.",
        "driver_remove_confirm" to "Rimuovi",
        "driver_remove_webdav" to
            "Attenzione: l'accesso al server resta aperto. L'account WebDAV o la password applicazione di questo membro va eliminato manualmente sul server, altrimenti il suo dispositivo continua a raggiungere i dati del parco veicoli.",
        "driver_remove_self" to "Il membro collegato a questo dispositivo non può rimuoversi da solo.",
        "driver_remove_last_admin" to "L'ultimo amministratore non può essere rimosso.",
        "admin_badge" to "ADMIN",
        "admin_title" to "Amministratore",
        "admin_hint" to "Può gestire flotta e membri e assegnare i veicoli",
        "admin_last_hint" to "Ultimo admin — non rimovibile",
        "admin_last_error" to "L'ultimo amministratore non può essere rimosso",
        // Comuni
        "common_save" to "Salva",
        "common_cancel" to "Annulla",

        "seats_title" to "Licenze membro",

        "seat_none_assigned" to "Nessuna ancora assegnata",
        "seat_assigned_badge" to "Licenza assegnata",
        "seat_bound_badge" to "Dispositivo assegnato",
        "seat_free_row" to "Licenza membro libera",
        "seat_free_row_sub" to "Tocca per aggiungere un membro",
        "seat_free_badge" to "Licenza libera",
        "seat_taken_row" to "Licenza membro assegnata",
        "seat_taken_row_sub" to "Il nome arriverà con la prima sincronizzazione",
        "seat_taken_badge" to "Occupata",

        "sync.live_fail" to "Non salvato: lo stato attuale del server non è al momento disponibile. Riprovare.",
        "sync.stand_anders" to "Non salvato: lo stato attuale del server è nel frattempo cambiato. Ricaricare e riprovare.",
        "kader.no_clear" to "Una volta impostato, il campo può solo essere modificato tramite la sincronizzazione, non svuotato.",

        // Motivi in chiaro per i No-Go della gestione membri.
        "driver_webdav_login_taken" to "Questo accesso WebDAV appartiene già a un altro membro. Un accesso può essere assegnato una sola volta: crea un account WebDAV separato per ogni persona.",

        // Gestione membri: ricerca e gestione licenze.
        "kader.suche" to "Cerca (nome o numero di matricola)",
        "kader.qr_braucht_sitz" to "Il QR di invito richiede una licenza membro assegnata: l'assegnazione avviene per ora sul telefono dell'amministratore.",
        "kader.mail_senden" to "Invia per e-mail",
        // Testo precompilato per il client di posta.
        "mail.subject" to "Il Suo accesso al registro di viaggio digitale «%1\$s»",
        "mail.body" to """
            Gentile %1${'$'}s,

            per il registro di viaggio digitale «%2${'$'}s» è stato predisposto un accesso per Lei. In allegato trova il Suo codice QR di invito personale.

            Come configurare l'accesso:
            1. Installi l'app «BordLog» sullo smartphone aziendale.
            2. Apra l'app, scelga «Crea account» e scansioni il codice QR allegato. In alternativa incolli il codice di invito riportato sotto.
            3. Imposti quindi la Sua password personale del server. Per motivi di sicurezza non fa parte di questo invito.

            Il Suo codice di invito:
            %3${'$'}s

            Per qualsiasi domanda si rivolga all'amministrazione del parco veicoli.

            Cordiali saluti
            %2${'$'}s
        """.trimIndent(),
        "driver_invite_qr" to "Mostra QR di invito",
        "driver_invite_qr_title" to "Invito per %1\$s",
        "driver_invite_qr_hint" to "Scansiona con BordLog: Impostazioni → I miei account → Scansiona codice QR (su un nuovo dispositivo direttamente nella pagina di attivazione). La password non è nel codice: il membro inserisce la propria.",
        "kader.code_kopieren" to "Copia codice",
        "kader.kein_platz" to "Nessun posto libero: aggiungere una licenza membro dal telefono (a pagamento).",
        "kader.handy_pruefen" to "Verificare l'accesso sul telefono: senza un telefono attivamente vincolato il PC non ha diritti sul conto.",
        "kader.qr_speichern" to "Salva QR come immagine",

        // Archivio dei membri ritirati.
        "archive_title" to "Archivio",
        "archive_drivers_section" to "MEMBRI RIMOSSI",
        "archive_vehicles_section" to "VEICOLI ARCHIVIATI",
        "archive_empty_title" to "Archivio vuoto",
        "archive_empty_sub" to "I veicoli archiviati e i membri rimossi finiscono qui. I loro dati vengono conservati per motivi GoBD e possono essere ripristinati da qui.",
        "home_archive_sub" to "Veicoli archiviati e membri rimossi",
        "drivers_restore" to "Reintegra",
        "drivers_delete_forever" to "Elimina definitivamente",
        "drivers_delete_title" to "Eliminare definitivamente %1\$s?",
        "drivers_delete_text" to
            "Nessun viaggio fa riferimento a questo membro, quindi può essere eliminato senza lasciare riferimenti sospesi.\n\n" +
            "Il record scompare del tutto e non è recuperabile. Nel registro delle modifiche resta annotato che è esistito e quando è stato eliminato.",
        "drivers_delete_text_trips" to
            "Il record del membro verrà eliminato. %1\$d viaggi vi fanno riferimento: il loro nome conducente viene scritto prima nel viaggio stesso.\n\n" +
            "Libretto ed esportazione continuano a mostrare il nome. Si perdono numero di matricola, e-mail e il collegamento al dispositivo; il nome non sarà più correggibile.\n\n" +
            "Non è reversibile.",
        "drivers_former_hint" to "Non più selezionabile · i viaggi restano",
        "drivers_former_hint_trips" to "%1\$d viaggi · il nome resta dopo l'eliminazione",
        "drivers_delete_failed" to "Eliminazione non possibile.",

        // Assegna successivamente un conducente ai viaggi senza conducente.
        "zuo.knopf" to "Assegna conducente",
        "zuo.hinweis" to "%1\$d viaggi con il testo libero «%2\$s»",
        "zuo.titel" to "Assegnare viaggi a un conducente",
        "zuo.text" to "%1\$d viaggi riportano il conducente come testo libero «%2\$s» anziché come voce dei membri. Per questo sono invisibili sul telefono. Scegliere il membro a cui appartengono.",
        "zuo.ziel" to "Scegliere conducente",
        "zuo.alle" to "Tutti",
        "zuo.keine" to "Nessuno",
        "zuo.anzahl" to "%1\$d selezionati",
        "zuo.gesperrt" to "%1\$d di questi sono bloccati: lì l'assegnazione vale per ora solo in questa applicazione e nell'esportazione dal PC.",
        "zuo.speichern" to "Assegna %1\$d",
        "zuo.teilweise" to "%1\$d viaggi assegnati. %2\$d sono stati saltati perché non riportano più un conducente come testo libero.",
        "zuo.nichts_mehr" to "Nessuno dei viaggi selezionati riporta ancora questo conducente come testo libero. Chiudere la finestra e controllare il libro dei viaggi.",

        // ---------------------------------------------------------------
        // Documentare la lacuna di registrazione.
        // ---------------------------------------------------------------
        "gap.eintragen" to "registra",
        "gap.titel" to "Documentare la lacuna di registrazione",
        "gap.grund" to "Motivo (obbligatorio)",
        "gap.hinweis" to
            "La lacuna chiude la catena del contachilometri ma non rende il periodo conforme alla GoBD: per questa sezione non esistono viaggi. Il motivo appare nell'esportazione.",
        "gap.grund_noetig" to "Indicare un motivo.",
        "gap.schon_da" to "Per questa sezione è già documentata una lacuna.",
        "gap.weg" to "Questa lacuna non esiste più nello stato attuale: ricaricare.",
        "flt.freitext" to "(testo libero)",

        "med.kopie_fehl" to "Non è stato possibile salvare il file: non è stato scritto nulla.",

        "kader.sitze_unbekannt" to "Non è stato possibile caricare i posti dal registro: i posti occupati e liberi sono al momento sconosciuti.",
        "kader.sitz_haengt" to "Il posto è stato riservato nel registro, ma l'assegnazione non è riuscita. Verificare il posto nel registro prima di riprovare.",

        "flt.rueckschritte" to "%1\$d ritorno/i del contachilometri",

        // ---------------------------------------------------------------
        // Filtro (registro di viaggio).
        // ---------------------------------------------------------------
        "flt.all" to "Tutte",
        "flt.weitere" to "+ altri %1\$d",
        "flt.luecke" to "Lacuna",
        "flt.luecken_doku" to "%1\$d lacune di registrazione documentate",
        "flt.jahr" to "Anno",
        "flt.fahrzeug" to "Veicolo",
        "flt.all_vehicles" to "Tutti i veicoli",
        "flt.all_drivers" to "Tutti i conducenti",
        "flt.monat" to "Mese",
        "flt.all_years" to "Tutti gli anni",

        // ---------------------------------------------------------------
        // Modifica viaggio.
        // ---------------------------------------------------------------
        "fahrt.datum_start" to "Data di inizio",
        "fahrt.datum_ende" to "Data di fine",
        "fahrt.vorwaerts" to "Il contachilometri finale supera l'inizio del viaggio successivo (GoBD).",
        "fahrt.nur_pc" to "Questo viaggio è bloccato: la modifica vale in questa applicazione e nell'esportazione dal PC; i telefoni non la acquisiscono (regola dell'app mobile).",
        "fahrt.titel" to "Modifica viaggio",
        "fahrt.datum" to "Data",
        "fahrt.start" to "Inizio (HH:MM)",
        "fahrt.ende" to "Fine (HH:MM)",
        "fahrt.tacho_start" to "Contachilometri inizio (%1\$s)",
        "fahrt.tacho_ende" to "Contachilometri fine (%1\$s)",
        "fahrt.strecke" to "Distanza (%1\$s)",
        "fahrt.kategorie" to "Categoria",
        "fahrt.fahrer" to "Conducente",
        "fahrt.zweck" to "Scopo del viaggio",
        "fahrt.partner" to "Partner commerciale",
        "fahrt.route" to "Percorso",
        "fahrt.start_adr" to "Indirizzo di partenza",
        "fahrt.ziel_adr" to "Indirizzo di destinazione",
        "fahrt.kat_h2w" to "Tragitto (andata)",
        "fahrt.kat_w2h" to "Tragitto (ritorno)",
        "fahrt.storniert" to "I viaggi stornati non possono essere modificati.",
        "fahrt.ungueltig" to "Verificare l'inserimento (numeri e orari validi, fine non prima dell'inizio).",
        "fahrt.km_warn" to "La differenza del contachilometri e la distanza si contraddicono (≥ 0,5 km).",
        "fahrt.trotzdem" to "Salva comunque",
        "fahrt.rueckwaerts" to "Il contachilometri è prima della fine del viaggio precedente (GoBD).",
        "fahrt.ueberlapp" to "Sovrapposizione temporale con un altro viaggio (GoBD).",
        "fahrt.nachfest" to "Questo viaggio è bloccato: l'esportazione indicherà la modifica come «modifica DOPO il blocco».",
        "fahrt.km_widerspruch" to "Fine ≠ inizio + distanza. Svuotare uno dei campi rossi: si ricalcola.",

        "reg.license_until" to "Account valido fino al",
        "reg.expired" to "L'account è scaduto il %1\$s. Lettura ed esportazione restano possibili; le modifiche sono bloccate fino al rinnovo.",
        "reg.release_title" to "Disiscrivere la postazione di amministrazione",
        "reg.release_ask" to "Il computer %1\$s verrà disiscritto dal posto %2\$s nel registro. Resterà poi bloccato. Per attivarlo di nuovo – qui o su un altro computer – deve mostrare di nuovo il QR di invito sul telefono; è valido solo 60 minuti. Continuare?",
        "reg.release_do" to "Disiscrivi",
        "reg.release_ok" to "Disiscritto nel registro.",
        "reg.release_fail" to "Disiscrizione non riuscita (%1\$s). Il vincolo resta.",
        // ---------------------------------------------------------------
        // Rifornimenti.
        // ---------------------------------------------------------------
        "ref.suche" to "Cerca (veicolo, stazione o conducente)",
        "ref.beleg" to "Ricevuta",
        "ref.zeitraum" to "Periodo",
        "ref.summe" to "Totale",
        "ref.menge" to "Quantità totale",
        "ref.keine_treffer" to "Nessun rifornimento corrisponde a questo filtro",
        "ref.beleg_fehlt" to "La ricevuta è sul server ma non è stato possibile caricarla. Verificare la connessione e l'accesso alla cartella delle ricevute.",
        "ref.fehlberechnung" to "Calcolo errato",
        "ref.fb_markieren" to "Segna come calcolo errato",
        "ref.fb_aufheben" to "Rimuovi il contrassegno",
        "ref.laeuft_schon" to "Un'operazione è ancora in corso: attendere.",

        // Riquadro «Cache immagini» nel blocco di sicurezza.
        "sec.cache_titel" to "Cache immagini",
        "sec.cache_text" to "Le foto dei veicoli, i libretti e le ricevute visualizzati restano salvati localmente per una visualizzazione rapida (%1\$s in %2\$d file).",
        "sec.cache_leeren" to "Svuota cache",
        "sec.cache_leer" to "La cache è vuota.",
        "veh.delete" to "Elimina veicolo",
        "veh.delete_title" to "Eliminare definitivamente il veicolo?",
        "veh.delete_text" to "Nessun viaggio e nessun rifornimento fa riferimento a questo veicolo: può quindi essere eliminato senza residui. L'operazione non è reversibile.",

        "ref.speichern_fehl" to "Non salvato – errore di scrittura locale. Riprovare.",
        "err.upload_nichts" to "Non è stato possibile caricare il file. Non è stato salvato nulla: riprovare.",
        "sync.auto_fehl" to "Sincronizzazione automatica non riuscita: nuovo tentativo ogni minuto. Viene mostrato l'ultimo stato riuscito.",
        "sync.auto_401" to "Accesso rifiutato: la sincronizzazione automatica è in pausa. Verificare le credenziali nelle impostazioni e riconnettersi.",
        "sync.upload_haengt" to "Le modifiche non sono state scritte sul server: nuovo tentativo ogni minuto.",
        "sync.paket_unlesbar" to "Non è stato possibile leggere almeno un pacchetto dispositivo. I dati mostrati sono incompleti: nelle analisi e nei documenti mancano viaggi e ogni modifica parte da questo stato incompleto. I dettagli sono nel registro errori.",
        "sync.unvollstaendig" to "Non è stato possibile leggere almeno un pacchetto dispositivo. Finché i dati sono incompleti non viene scritto nulla: una modifica su questa base scalzerebbe i dati più recenti del dispositivo mancante alla prossima sincronizzazione. Ricarica quando il server risponde di nuovo per intero.",
        "exp.gespeichert" to "Esportazione salvata: %1\$s",
        "exp.fahrzeug" to "Selezionare prima un veicolo per l'esportazione.",
        "logbook_export" to "Esporta",
        "logbook_no_gobd_title" to "Non conforme alle GoBD",
        "logbook_export_no_gobd_text" to "Questo libretto non è tenuto in modo conforme alle GoBD e non è presentabile al fisco. L'esportazione viene contrassegnata di conseguenza: nel nome del file, nell'intestazione e in ogni riga.",
        "logbook_export_anyway" to "Esporta comunque",
        "logbook_export_failed" to "L'esportazione non è riuscita. La causa più frequente è lo spazio libero insufficiente sul telefono. I dettagli sono in Impostazioni → «Registro errori».",
        "exp.fehlgeschlagen" to "Esportazione non riuscita. Cause frequenti: la cartella di destinazione è protetta da scrittura o il file è ancora aperto in Excel. Dettagli nel registro errori (Impostazioni → Info).",

        // ---------------------------------------------------------------
        // Flotta.
        // ---------------------------------------------------------------
        "fleet_title" to "Flotta",
        "fleet_fab" to "Veicolo",
        "fleet_restore" to "Rimetti in servizio",
        "fleet_delete_forever" to "Elimina definitivamente",
        "fleet_delete_title" to "Eliminare definitivamente %1\$s?",
        "fleet_delete_text" to
            "Nessun viaggio e nessun rifornimento fa riferimento a questo veicolo: può essere eliminato senza lasciare riferimenti sospesi.\n\n" +
            "Il record scompare del tutto, treni di pneumatici compresi, e non è recuperabile. Nel registro delle modifiche resta annotato che il veicolo è esistito.\n\n" +
            "Un veicolo con viaggi non si può eliminare, solo ritirare: il libretto è tenuto per veicolo; senza di esso i suoi viaggi non sarebbero più giustificativi.",
        "fleet_to_archive" to "Nell'archivio",
        // Avviso: nessun veicolo attivo = non si può registrare alcun viaggio.
        "fleet_no_active_hint" to "Nessun veicolo attivo: rimettine uno in servizio, altrimenti non si possono registrare viaggi.",
        "veh_archive_last" to "L'ultimo veicolo attivo non può essere ritirato.",
        // Immagini del veicolo e del libretto.
        "med.photo" to "Foto del veicolo",
        "med.front" to "Fronte",
        "med.back" to "Retro",
        "med.pick" to "Scegli immagine",
        "med.save" to "Salva immagine",
        "med.loading" to "Caricamento …",

        // Immagine del veicolo.
        "veh_photo_add" to "Scegli immagine",
        "veh_photo_none" to "Nessuna immagine",
        "veh_photo_replace" to "Sostituisci",
        "veh_reg_doc" to "Libretto di circolazione",

        // Ricerca e gestione della flotta.
        "veh.suche" to "Cerca (targa, modello o carburante)",
        "veh.bt" to "Identificatore Bluetooth",

        // ---------------------------------------------------------------
        // Blocco dell'app con password.
        // ---------------------------------------------------------------
        "security_lock_section" to "BLOCCO APP",
        "security_password" to "Password",
        "security_set_password" to "Imposta la password dell'app",
        "security_password_repeat" to "Ripeti la password",
        "security_password_mismatch" to "Le password non coincidono",
        "sec.locked_title" to "BordLog Administration è bloccata",
        "sec.unlock" to "Sblocca",
        "sec.wrong" to "Password errata",
        "sec.on_hint" to "L'app è bloccata con una password e la richiede all'avvio.",
        "sec.off_hint" to "L'app si apre senza password. Impostane una se nessun altro su questo computer deve vedere i dati del registro.",
        "sec.current" to "Password attuale",
        "sec.enable" to "Attiva blocco",
        "sec.change" to "Cambia password",
        "sec.disable" to "Disattiva blocco",
        "sec.saved" to "Salvato.",
        "sec.disabled" to "Blocco disattivato.",
        "sec.limit" to "Il blocco tiene lontano chi guarda lo schermo, ma non cifra nulla. La password del server memorizzata, il registro errori e le immagini in cache restano nel profilo utente di Windows. Chi ha accesso al tuo account Windows può raggiungerli.",

        // ---------------------------------------------------------------
        // Registro di viaggio.
        // ---------------------------------------------------------------
        "logbook_period" to "PERIODO",
        "logbook_total" to "Totale",
        "logbook_business" to "Lavoro",
        "logbook_private" to "Privato",

        "logbook_commute" to "Pendolare",
        "logbook_gap_missing" to "Mancano %1\$s nella catena chilometrica",
        "logbook_gap_tail" to "%1\$s sul veicolo senza alcun viaggio registrato",
        "logbook_gap_back" to "Arretramento di %1\$s: qui qualcosa non torna",
        "logbook_gap_tap" to "Fare clic per documentare",
        "logbook_gap_ueberlappt" to "Due viaggi registrati si sovrappongono in questo periodo: chiarire prima gli orari.",
        "logbook_gap_zeit" to "Gli orari sono invertiti: correggere prima i tempi, poi la lacuna può essere documentata.",

        "logbook_locked" to "Bloccati",
        "logbook_locked_short" to "bloccato",
        "logbook_locked_na" to "non applic.",
        "logbook_gap_count" to "%1\$d lacuna/e del contachilometri – verifica la completezza!",

        // Protezione dall'uscita accidentale: scrittura in corso → «Davvero uscire?».
        "exit.busy_title" to "Un'operazione è ancora in corso",
        "exit.busy_text" to "È in corso una scrittura. Uscendo ora la modifica può andare persa o restare a metà; con un'attivazione di account, anche il posto pagato.",
        "exit.busy_wait" to "Attendere",
        "exit.busy_anyway" to "Esci comunque",
        "exit.done_title" to "L’operazione è terminata",
        "exit.done_text" to "La scrittura è stata completata. Ora puoi uscire senza rischi.",
        "exit.done_do" to "Esci",
        "logbook_gap_locked" to "Acquisire prima la registrazione in sospeso: poi la lacuna può essere documentata.",
        "logbook_gap_back_hint" to "Un arretramento non è documentabile: qui c'è una distanza di troppo, non di meno.",

        "logbook_current_km" to "Contachilometri attuale",
        "audit_field_tachostand" to "Lettura contachilometri",
        "logbook_cancelled_badge" to "ANNULLATO",
        "chk.titel" to "Ciò che un verificatore potrebbe notare",
        "chk.no_purpose" to "%1\$d viaggi di lavoro senza scopo. Lo scopo è obbligatorio per i viaggi di lavoro.",
        "chk.no_partner" to "%1\$d viaggi di lavoro senza partner commerciale.",
        "chk.gaps" to "%1\$s: %2\$d lacune NON DOCUMENTATE nella catena chilometrica, in totale %3\$s senza registrazione.",
        "chk.back" to "%1\$s: %2\$d arretramenti del contachilometri: qui qualcosa non torna.",
        "chk.tail" to "%1\$s: %2\$s sul veicolo SENZA alcun viaggio registrato (contachilometri %3\$s, ultimo viaggio terminato a %4\$s).",
        "chk.tail_ohne_fahrt" to "%1\$s: %2\$s sul veicolo senza che sia mai stato registrato un viaggio (contachilometri %3\$s, valore iniziale %4\$s).",
        "chk.late" to "%1\$d viaggi sono stati registrati oltre 7 giorni dopo la fine del viaggio.",
        "chk.gaps_doc" to "%1\$d lacune di registrazione documentate nell'archivio.",
        "chk.conn" to "%1\$d viaggi con interruzione della connessione. La registrazione si è interrotta; il contachilometri a fine viaggio può essere troppo basso.",
        "chk.waehrungen_gemischt" to "I rifornimenti sono registrati in valute diverse: la somma non è quindi un dato attendibile.",
        "chk.kraftstoff_wahl" to "Selezionare un veicolo: su tutti i veicoli insieme, consumo e costo per distanza non dicono nulla.",
        "chk.menge" to "Quantità",
        "chk.kosten" to "Costi",
        "chk.verbrauch" to "Consumo",
        "chk.kosten_je" to "Costo per %1\$s",
        "tyres_until" to "fino al %1\$s",
        "trips_gap_label" to "Nessun dato",
        "logbook_vehicle_archived_suffix" to "(ritirato)",
        "logbook_empty" to "Nessun viaggio per questo veicolo.",

        "fleet_archive_hint" to "Nell'archivio · non più nel libro di bordo · dati conservati",
        "fleet_archived_section" to "VEICOLI RITIRATI",
        "fleet_archived_hint" to "Fuori servizio · i viaggi restano",
        "fleet_archived_hint_nodata" to "Nessun viaggio, nessun rifornimento · eliminabile",
        "fleet_empty_title" to "Ancora nessun veicolo",
        "fleet_empty_sub" to "Aggiungi il primo veicolo: BordLog potrà registrare i viaggi automaticamente.",
        "veh_model" to "Modello / nome",
        "fleet_from_archive" to "Fuori dall'archivio",
        "fleet_no_gobd_badge" to "Non conforme alle GoBD",
        "veh.sort" to "Ordinamento",
        "tyres_section" to "PNEUMATICI",
        "tyres_none" to "Nessun treno registrato",
        "tyres_summer" to "Estivi",
        "tyres_winter" to "Invernali",
        "tyres_allseason" to "Quattro stagioni",
        "tyres_name" to "Denominazione (es. Michelin CrossClimate 2 205/55 R16)",
        "veh_new" to "Nuovo veicolo",
        "veh_edit" to "Modifica veicolo",
        "veh_plate" to "Targa",
        "veh_fuel" to "Carburante",
        "veh_mileage" to "Contachilometri attuale (%1\$s)",
        "veh_required" to "Targa e nome sono obbligatori",
        "veh_admin_only" to "Solo gli amministratori possono modificare i veicoli",
        "veh_plate_taken" to "Un veicolo attivo ha già questa targa. Ritira prima quello vecchio.",
        "veh_err_mileage_below_booked" to "Il chilometraggio non può essere inferiore a un valore già registrato nel registro di viaggio (%1\$s).",
        "med.rotate_left" to "Ruota a sinistra",
        "med.rotate_right" to "Ruota a destra",
        "med.rotate_save" to "Salva ruotato",
        "ov.from" to "Da",
        "ov.to" to "A",
        "ov.all_time" to "Intero periodo",
        "refuel_title" to "Rifornimenti",
        "refuel_empty_title" to "Nessun rifornimento registrato",
        "refuel_empty_sub" to "Fotografa lo scontrino: prezzo, quantità e data vengono letti automaticamente.",
        "refuel_edit" to "Rifornimento",
        "refuel_liters" to "Quantità (%1\$s)",
        "refuel_total" to "Importo totale (%1\$s)",
        "refuel_ppl" to "Prezzo per %1\$s (%2\$s)",
        "refuel_mileage" to "Contachilometri (%1\$s)",
        "refuel_station" to "Stazione di servizio (facoltativo)",
        "refuel_station_addr" to "Indirizzo della stazione (facoltativo)",
        "refuel_datetime" to "Data/ora",
        "refuel_full_tank" to "Pieno effettuato",
        "refuel_partial_badge" to "Rifornimento parziale",
        "refuel_created_by" to "Registrato da: %1\$s",
        "refuel_receipt_open" to "Ingrandisci ricevuta",
        "home_current" to "ATTUALE",
        "veh_stats_section" to "INDICATORI",
        "ov.last" to "Ultimo viaggio",
        "veh_stats_trips" to "Viaggi",
        "veh_stats_total" to "Distanza totale",
        "ov.share" to "Quota aziendale",
        "ov.time" to "Tempo di guida",
        "veh_stats_consumption" to "Consumo medio",
        "logbook_period_year" to "Intero anno",
        "ov.commute" to "Tragitto casa-lavoro",
        "chk.nach_fahrer" to "Per conducente",
        "chk.nach_fahrzeug" to "Per veicolo",
        "chk.monatsverlauf" to "Andamento mensile",
        "veh_regime_section" to "Regime fiscale (Paese)",
        "veh_regime_pick" to "Scegli il Paese",
        "veh_regime_recognized" to "Soddisfa gli obblighi di registrazione per %1\$s.",
        "veh_regime_not_recognized" to "In %1\$s un libretto di viaggio non è un metodo di prova riconosciuto; BordLog funge da documentazione facoltativa.",
        "veh_factor_title" to "Fattore di correzione km",
        "veh_factor_auto" to "Automatico: %1\$s (da %2\$d correzioni)",
        "veh_factor_pending" to "– non ancora attivo, vale 1,0",
        "veh_gobd_section" to "CONFORMITÀ GoBD",
        "veh_factor_manual_label" to "Manuale (vuoto = automatico)",
        "veh_factor_applied" to "Applicato ai nuovi viaggi: %1\$s",
        "veh_factor_invalid" to "Fattore km manuale illeggibile – è consentito un numero da 0,5 a 2,0 (vuoto = automatico)",
        "veh_gobd_on" to "Modalità GoBD attiva",
        "veh_gobd_off" to "Modalità GoBD disattivata",
        "veh_gobd_on_hint" to "I viaggi vengono bloccati 7 giorni dopo la fine. Una modifica successiva è possibile solo tramite il canale di correzione dell’amministratore, viene indicata come tale nel documento e resta tracciabile. Solo così il libretto di viaggio è utilizzabile davanti al fisco.",
        "veh_gobd_off_hint" to "Tutti i viaggi di questo veicolo restano modificabili senza limiti. Non presentabile al fisco.",
        "veh_gobd_off_since" to "Disattivata il %1\$s",
        "veh_gobd_reenable_blocked" to "La modalità GoBD non può essere riattivata retroattivamente (ciò affermerebbe una conformità che il periodo disattivato non ha mai avuto). Per gestire di nuovo questo veicolo in modo conforme al GoBD, dismettilo e creane uno nuovo — i viaggi precedenti vengono conservati come documenti non GoBD.",
        "veh_gobd_warn_title" to "Disattivare la modalità GoBD?",
        "veh_gobd_warn_text" to "Da quel momento tutti i viaggi di questo veicolo saranno modificabili senza limiti, compresi quelli già bloccati.\n\nNon è reversibile: il periodo passato non può più essere riportato in uno stato conforme alle GoBD. Per un libretto da presentare al fisco occorrerebbe creare un nuovo veicolo e ricominciare.\n\nPer un libretto tenuto solo a fini privati non è un problema.",
        "veh_gobd_warn_confirm" to "Disattiva",

        "trips_title" to "Viaggi",
        "trip_factor_label" to "fattore km",
        "trip_private_ride" to "Viaggio privato",
        "trip_no_purpose" to "(senza scopo)",

        "veh_archive" to "Ritira veicolo",
        "veh_archive_title" to "Ritirare %1\$s?",
        "veh_archive_text" to "Il veicolo scompare da tutti gli elenchi di selezione e il collegamento Bluetooth non avvia più registrazioni.\n\nViaggi, rifornimenti e libretto restano integri, anche nell'esportazione. Il ritiro può essere annullato nel parco veicoli. Se la targa viene riassegnata in seguito, questo veicolo non potrà più essere recuperato.",
        "tyres_since" to "Montato dal %1\$s",
        "tyres_change" to "Registra cambio pneumatici",
        "tyres_change_title" to "Cambio pneumatici",
        "tyres_change_hint" to "Da ora tutti i viaggi di questo veicolo corrono sul treno nuovo. Quelli precedenti restano assegnati al vecchio.",
        "tyres_mount" to "Monta",
        "tyres_size_front" to "Misura pneumatici asse anteriore",
        "tyres_size_rear" to "Misura pneumatici asse posteriore",
        "veh_photo_fetch_failed" to "Per questo veicolo esiste un’immagine sul server, ma questo dispositivo non riesce a raggiungerla. Di solito manca la condivisione della cartella delle ricevute.",
        "veh_photo_no_target" to "Nessuna cartella per i giustificativi configurata — l'immagine si trova solo su questo dispositivo. Gli altri la vedranno solo quando in Impostazioni → I miei account sarà impostata una cartella per i giustificativi.",
        "chk.keine_daten" to "Nessun dato.",
        "chk.ok" to "Nessuna anomalia rilevata.",
        "chk.keine_fahrten" to "Nessun viaggio in archivio.",
        "chk.partner_titel" to "Partner commerciali più frequenti",
        "chk.keine_partner" to "Nessun partner commerciale registrato.",
        "chk.kraftstoff_titel" to "Carburante e costi",
        "chk.keine_tankungen" to "Nessun rifornimento registrato.",
        "chk.kraftstoff_hinweis" to "Consumo e costi su %1\$s tra il primo e l'ultimo rifornimento. Il primo rifornimento fornisce solo il punto di partenza.",
        "chk.verbrauch_strecke" to "Il consumo è calcolato su %1\$s: solo i tratti da pieno a pieno senza i calcoli segnalati come errati.",

        "chk.disclaimer" to "Queste indicazioni sono un ausilio all'autocontrollo, non una consulenza legale o fiscale. L'accettazione del libretto di marcia spetta unicamente all'amministrazione finanziaria.",
        "reg.btn" to "Attiva nel registro",
        "reg.busy" to "Attivazione in corso …",
        "reg.envelope" to "L'invito è inutilizzabile – mostrare di nuovo il QR di invito sul telefono e rileggere il codice.",
        "reg.ok" to "Attivato – i dati di accesso sono stati acquisiti.",
        "reg.window" to "La finestra temporale è scaduta: mostrare di nuovo il QR di invito sul telefono e rileggere il codice.",
        "reg.same_pc" to "Questo computer occupa già il posto: il noleggio è stato rinnovato.",
        "reg.same_pc_retry" to "Questo computer occupa già il posto, ma il rinnovo non è riuscito. Verificare la connessione a internet e riprovare tra poco.",
        "reg.same_pc_stuck" to "Questo posto è occupato da un computer il cui identificativo inizia come il suo: il registro ne indica solo quattro caratteri, quindi può anche essere un altro computer. Se è questo, solo il telefono può sciogliere il legame.",
        "reg.release_local_hint" to "Il registro non accetta le credenziali di questo computer. È possibile rimuovere il vincolo solo localmente: il posto potrebbe restare occupato nel registro e dovrà essere liberato dal telefono.",
        "reg.release_local_ok" to "Disiscritto solo su questo computer. Il posto può restare occupato nel registro: liberarlo dal telefono prima di attivare un altro computer.",
        "reg.release_local" to "Disiscrivere solo su questo computer",
        "reg.slot" to "Su questo posto è già attivato un altro computer (%s…).",
        "reg.denied" to "Il registro ha rifiutato (%s).",
        "reg.offline" to "Il registro al momento non è raggiungibile – riprovare più tardi.",
    )
}
